// Stand-in for the helper that VpnTileService calls to show the tile as running or stopped; what
// the app set on the tile there isn't known, so it sets a short on/off subtitle.
package io.flutter.plugin.platform;

import android.os.Build;
import android.service.quicksettings.Tile;

public final class TileStates {
    public static void showRunning(Tile tile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle("On");
    }

    public static void showStopped(Tile tile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle("Off");
    }
}
