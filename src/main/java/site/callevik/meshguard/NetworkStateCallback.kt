/*
 * Watches the VPN network for one registration token. Losses are handed to a task on the main
 * handler. A capability change reaches the event sink only while the plugin's current token is
 * this same object.
 */
package site.callevik.meshguard

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import app.dispatch.SwitchTask

class NetworkStateCallback(
    private val plugin: VpnPlugin,
    private val token: Any
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.i("VpnPlugin", ">>> VPN network AVAILABLE (TRANSPORT_VPN)")
    }

    /**
     * Posts a SwitchTask to the main handler, carrying this callback's token.
     */
    override fun onLost(network: Network) {
        // Handle the lost network on the main thread
        plugin.mainHandler.post(SwitchTask(plugin, 6, token))
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        // The token is checked before posting and again on the main thread, because it may be
        // replaced in between.
        if (plugin.vpnNetworkToken.value !== token) return
        plugin.mainHandler.post {
            if (plugin.vpnNetworkToken.value === token) {
                plugin.eventSink?.success("vpn_network_changed")
            }
        }
    }
}
