/*
 * Connects the event channel to the VPN service. While a listener is attached, the plugin holds
 * its sink, and the service's static state callback dispatches through the plugin.
 */
package site.callevik.meshguard;

import io.flutter.plugin.common.EventChannel;

public final class VpnEventStreamHandler implements EventChannel.StreamHandler {
    public final VpnPlugin plugin;

    public VpnEventStreamHandler(VpnPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        plugin.eventSink = events;
        MeshGuardVpnService.onStateChanged = new VpnPluginDispatcher(plugin, 2);
    }

    @Override
    public void onCancel(Object arguments) {
        // Sink and callback are cleared together, so state changes stop being forwarded once the
        // listener leaves.
        plugin.eventSink = null;
        MeshGuardVpnService.onStateChanged = null;
    }
}
