package site.callevik.meshguard

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The default network under the tunnel (the app is left out of its own VPN). The identity is the
 * type plus the network handle, so it changes whenever the network does; none gives type "none".
 */
fun Context.platformProbeNetworkContext(): NativeProbeNetworkContext {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // A missing permission and no active network both give type none with no identity.
    val network = try { cm?.activeNetwork } catch (_: SecurityException) { null }
        ?: return NativeProbeNetworkContext(identity = null, type = "none")
    val caps = cm?.getNetworkCapabilities(network)
    val type = when {
        // Missing capabilities still yield an identity, typed other.
        caps == null -> "other"
        // Checked in this order, so a network with both Wi-Fi and cellular is wifi.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
    // For example "wifi:" followed by the handle.
    return NativeProbeNetworkContext(identity = "$type:${network.networkHandle}", type = type)
}

fun Context.probePreferenceSnapshot(): Map<String, Any?> =
    getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE).all
