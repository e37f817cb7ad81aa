// Stand-in for an R8-synthesised helper R8 put in this Flutter package (e), written from how
// VpnTileService calls it; what the shipped app set on the tile can't be recovered, so it sets
// a short on/off subtitle.
package io.flutter.plugin.platform;

import android.os.Build;
import android.service.quicksettings.Tile;

public final class e_2 {
    /** The running tile. */
    public static void m(Tile tile) {
        if (Build.VERSION.SDK_INT >= 29) tile.setSubtitle("On");
    }

    /** The stopped tile. */
    public static void z(Tile tile) {
        if (Build.VERSION.SDK_INT >= 29) tile.setSubtitle("Off");
    }
}
