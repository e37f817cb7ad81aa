/*
 * Holds process-wide probe helpers: an id counter, a per-process prefix and a lock object. Its
 * functions turn round-trip samples into latency metrics. They also write the probe token and
 * context fields through put callbacks supplied by the caller, so storage and commit stay with the
 * caller.
 */
package site.callevik.meshguard

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Shared process-wide state. The id counter starts at 1, and the epoch prefix is new on each process
 * start.
 */
internal object NativeProbeSupport {
    val nextId: AtomicLong = AtomicLong(1L)
    val epochPrefix: String = UUID.randomUUID().toString()
    /** The probe prefs lock. */
    val lock: Any = Any()

    /**
     * Stores the token under the "probe_jwt_token" key by way of the given callback.
     */
    fun writeProbeToken(token: String, putString: (String, String?) -> Any?) {
        putString("probe_jwt_token", token)
    }

    fun computeLatencyMetrics(rtts: ArrayList<*>): NativeProbeLatencyMetrics {
        // Only positive samples count, sorted ascending; if none remain, both metrics are null.
        val sorted = rtts.filter { (it as Number).toInt() > 0 }.sortedBy { (it as Number).toInt() }
        return if (sorted.isEmpty()) {
            NativeProbeLatencyMetrics(p95 = null, jitter = null)
        } else {
            // Index is ceil(n * 0.95) - 1; with 10 samples, ceil(9.5) - 1 = 9, the largest, and
            // with 1 sample it is index 0.
            val p95 = (sorted[ceil(sorted.size * 0.95).toInt() - 1] as Number).toInt()
            if (sorted.size < 2) {
                NativeProbeLatencyMetrics(p95 = p95, jitter = null)
            } else {
                // Jitter is the sample standard deviation, dividing by n - 1; for example, 10 and
                // 20 give mean 15, variance 50 and jitter 7.
                val mean = sorted.map { (it as Number).toInt().toDouble() }.average()
                val variance = sorted.sumOf {
                    val value = (it as Number).toInt() - mean
                    value * value
                } / (sorted.size - 1)
                NativeProbeLatencyMetrics(
                    p95 = p95,
                    jitter = kotlin.math.sqrt(variance).roundToInt()
                )

            }
        }
    }

    /**
     * Writes each context field in turn through the callbacks. With no ASN, "probe_asn" gets 0 and
     * the ISP name and network identity are written as null. The config epoch, auth epoch and
     * fingerprint come from the binding.
     */
    fun reportProbe(
        binding: ProbeConfig,
        deviceId: String?,
        asn: Int?,
        ispName: String?,
        networkIdentity: String?,
        pathType: String?,
        serverName: String?,
        pathId: String?,
        bridgeName: String?,
        putString: (String, String?) -> Any?,
        putInt: (String, Int) -> Any?,
        putLong: (String, Long) -> Any?
    ) {
        putString.invoke("probe_device_id", deviceId)
        putInt.invoke("probe_asn", asn ?: 0)
        putString.invoke(
            "probe_isp_name",
            if (asn != null) { ispName } else null
        )
        putString.invoke(
            "probe_asn_network_identity",
            if (asn != null) { networkIdentity } else null
        )
        putString.invoke("probe_path_type", pathType)
        putString.invoke("probe_server_name", serverName)
        putString.invoke("probe_path_id", pathId)
        putString.invoke("probe_bridge_name", bridgeName)
        putString.invoke("probe_config_epoch", binding.epoch)
        putLong.invoke("probe_context_auth_epoch",
            binding.authEpoch
        )
        putString.invoke("probe_config_fingerprint", binding.fingerprint)
    }
}
