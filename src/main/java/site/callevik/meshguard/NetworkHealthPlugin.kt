package site.callevik.meshguard

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * NetworkHealthPlugin — отдаёт Dart'у структуру NetworkHealth.
 *
 * Канал:
 *   Dart  → MethodChannel('site.callevik.meshguard/network_health')
 *           probe() → Map<String, Any?>
 *
 * Поля возврата:
 *   transport        String  — 'wifi' | 'cellular' | 'ethernet' | 'vpn' | 'other' | 'unknown' | 'none'
 *   validated        Boolean — NET_CAPABILITY_VALIDATED
 *   internetCap      Boolean — NET_CAPABILITY_INTERNET
 *   gatewayIp        String? — IP шлюза из default route (или null)
 *   gatewayReachable Boolean — связный ли шлюз через ICMP/TCP probe
 *   reason           String  — только при ошибке: 'no_context' | 'no_cm' | 'no_active'
 *
 * gatewayReachable проверяется так:
 *   1) InetAddress.isReachable(1500)
 *   2) если нет — попытка TCP connect на :53/:80/:443 → refused считается "жив"
 */
class NetworkHealthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Calls run on a background task queue, so the blocking reachability probe does not stall the
     * platform thread.
     */
    private lateinit var channel: MethodChannel
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(
            binding.binaryMessenger,
            CHANNEL,
            StandardMethodCodec.INSTANCE,
            binding.binaryMessenger.makeBackgroundTaskQueue(),
        )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "probe" -> result.success(probe())
            else -> result.notImplemented()
        }
    }

    private fun probe(): Map<String, Any?> {
        val ctx = context ?: return errorResult("no_context")
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return errorResult("no_cm")
        val active = cm.activeNetwork ?: return errorResult("no_active")
        val caps = cm.getNetworkCapabilities(active)
        val link = cm.getLinkProperties(active)

        // Order matters: a network reporting several transports is labelled by the first match, so
        // Wi-Fi wins over cellular and any underlying transport wins over VPN.
        val transport = when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        val internetCap = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

        // Only a default route that has an explicit gateway counts; point-to-point links without
        // one report null and unreachable.
        val gateway: InetAddress? = link?.routes
            ?.firstOrNull { route -> route.isDefaultRoute && route.gateway != null }
            ?.gateway

        val gatewayIp = gateway?.hostAddress
        val reachable = gateway?.let { isGatewayReachable(it) } ?: false

        return mapOf(
            "transport" to transport,
            "validated" to validated,
            "internetCap" to internetCap,
            "gatewayIp" to gatewayIp,
            "gatewayReachable" to reachable,
        )
    }

    /**
     * Worst case about 6 seconds: 1.5 s for isReachable plus 1.5 s for each of three ports that
     * time out.
     */
    private fun isGatewayReachable(gateway: InetAddress): Boolean {
        // 1) InetAddress.isReachable (ICMP / fall-back TCP echo).
        val viaIcmp = try {
            gateway.isReachable(1500)
        } catch (_: Throwable) {
            false
        }
        if (viaIcmp) return true

        // 2) Пробуем TCP на :53/:80/:443. Получить connection refused
        // значит шлюз отвечает RST — он связный.
        for (port in intArrayOf(53, 80, 443)) {
            try {
                // A completed connect to any port is enough; the socket is closed right away by
                // use.
                Socket().use { socket -> socket.connect(InetSocketAddress(gateway, port), 1500) }
                return true
            } catch (e: ConnectException) {
                // refused — связный, но порт закрыт. Считаем reachable.
                val msg = e.message.orEmpty().lowercase()
                // Matching depends on the platform message text; a refusal worded without
                // "refused" falls through to the next port.
                if (msg.contains("refused")) return true
            } catch (_: Throwable) {
                // timeout / network unreachable — пробуем следующий порт.
            }
        }
        return false
    }

    /**
     * Error results keep every normal key so Dart can read them without checks, plus a reason key
     * that success results never carry.
     */
    private fun errorResult(reason: String): Map<String, Any?> = mapOf(
        "transport" to "none",
        "validated" to false,
        "internetCap" to false,
        "gatewayIp" to null,
        "gatewayReachable" to false,
        "reason" to reason,
    )

    companion object {
        private const val CHANNEL = "site.callevik.meshguard/network_health"
    }
}
