/*
 * Both the tile's look and the click action depend on the service's static running flag. Each tile
 * callback shown ends by redrawing the tile from that flag. A stop happens under the service
 * owner's lock, and a start goes through the main activity with an auto-connect extra.
 */
package site.callevik.meshguard;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

/**
 * Quick Settings tile — one-tap VPN toggle.
 *
 * Click behavior:
 *   - If VPN running: stop the service immediately (no confirmation dialog)
 *   - If VPN stopped: launch the app with auto-connect requested
 *
 * The tile state updates to ACTIVE / INACTIVE depending on VPN running state.
 */
public final class VpnTileService extends TileService {

    private static final String TAG = "VpnTile";
    public static final VpnTileCompanion Companion = new VpnTileCompanion();

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile();
    }

    private void updateTile() {
        Tile tile = getQsTile();
        // getQsTile returns null while the tile is not bound, and then nothing is drawn.
        if (tile == null) return;
        if (MeshGuardVpnService.isRunning) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("MeshGuard");
            // Both branches set the same label; only the tile state and the TileStates rendering
            // differ.
            io.flutter.plugin.platform.TileStates.showRunning(tile);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("MeshGuard");
            io.flutter.plugin.platform.TileStates.showStopped(tile);
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.i(TAG, ">>> tile clicked, isRunning=" + MeshGuardVpnService.isRunning);

        if (MeshGuardVpnService.isRunning) {
            Log.i(TAG, ">>> issuing STOP request");
            // Holding the service owner's lock keeps the cancel, close, disable and retire steps
            // together against other code that takes the same lock.
            synchronized (MeshGuardVpnService.serviceOwner) {
                // Pending commands and retirements are dropped first, then the stored VPN setting
                // is turned off, and only then is the live instance retired.
                MeshGuardVpnService.commands.cancelAll();
                MeshGuardVpnService.retirement.closeAll();
                ConfigStore.disableVpn(this);
                MeshGuardVpnService running = MeshGuardVpnService.serviceOwner.current();
                // The flag can say running while no instance is registered; in that case only the
                // cleanup above takes effect.
                if (running != null) {
                    running.retireNativeService(NativeVpnStopReason.ExplicitStop);
                }
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("auto_connect", true);
            // On API 34 and later the PendingIntent overload of startActivityAndCollapse is used;
            // the Intent overload serves older levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // FLAG_IMMUTABLE is required for PendingIntents on recent API levels, and
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                // request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                startActivityAndCollapse(pendingIntent);
            } else {
                startActivityAndCollapse(intent);
            }
        }
        // The tile is redrawn from isRunning as it stands when the click handler finishes.
        updateTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTile();
    }
}
