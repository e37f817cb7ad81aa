/*
 * start schedules two ProbeTimerTask kinds on one daemon Timer, and doProbe and doSend do the work
 * between them. doProbe appends samples to state.queue under that queue's lock. Each sample is
 * tagged with the current start's generation and kept only while the route context stored in
 * preferences matches the live binding. doSend takes the samples that match the live auth epoch,
 * summarizes them into a JSON body and passes a PendingProbeBatch to state.batchSink. stop clears
 * running before it cancels the timer, so a probe still in flight drops its result.
 */
package site.callevik.meshguard

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * The native watchdog while Flutter is away: probes the route through the tunnel, asks for
 * recovery after three failures in a row, and batches the samples taken for the stored probe
 * context.
 */
class NativeProbeRunner(
    private val context: Context,
    private val onRecovery: (String, NativeProbeWatchdogContext) -> Unit,
    private val currentBinding: () -> ProbeConfig?,
) {
    /**
     * Set by start and stop and read by doProbe's check; the compare-and-set in start admits only
     * one start until stop clears it.
     */
    @JvmField
    val running = AtomicBoolean(false)
    /**
     * Shared by doProbe and doSend; the queue object is the lock both take before touching current
     * or items.
     */
    internal val state = ProbeState(ValueTransform(5))
    private val failures = ThresholdCounter(3)
    /**
     * Null while stopped; start and stop replace it under the runner's lock.
     */
    private var timer: Timer? = null
    // Samples carry the generation of the start that took them, so a restart drops older ones.
    @Volatile private var generation = 0L

    @Synchronized
    fun start() {
        // A second start while running returns here and keeps the existing timer and generation.
        if (!running.compareAndSet(false, true)) return
        // Drawn from a shared counter, so each start gets a generation that no earlier start had,
        // and isSampleCurrent can tell its samples apart.
        generation = NativeProbeSupport.nextId.getAndIncrement()
        failures.reset()
        // The daemon Timer thread never keeps the process alive, and each task first runs one full
        // period after start: 30 s for the first and 300 s for the second.
        timer = Timer("meshguard-native-probe", true).apply {
            schedule(ProbeTimerTask(this@NativeProbeRunner, 0), PROBE_PERIOD_MS, PROBE_PERIOD_MS)
            schedule(ProbeTimerTask(this@NativeProbeRunner, 1), SEND_PERIOD_MS, SEND_PERIOD_MS)
        }
    }

    @Synchronized
    fun stop() {
        // running goes false before the cancel, so a probe already in flight fails its check and
        // drops its result; Timer.cancel does not interrupt a task that is already executing.
        running.set(false)
        timer?.cancel()
        timer = null
    }

    fun shouldNativeTakeOver(): Boolean = !VpnHelper.isFlutterAlive()

    fun doProbe() {
        // Without a current binding the tick neither takes a sample nor counts toward the failure
        // threshold.
        val binding = currentBinding() ?: return
        // Captured before the probe, so a restart during the probe leaves this sample tagged with
        // the old generation.
        val generation = generation
        val network = context.platformProbeNetworkContext()
        val prefs = context.probePreferenceSnapshot()
        // A missing value, or one that is not a Long, reads as 0.
        val authEpoch = prefs["probe_auth_epoch"] as? Long ?: 0L
        // Compares a fresh read by equals, so a rebinding during the probe also discards its
        // result.
        val check = { running.get() && currentBinding() == binding }
        val started = SystemClock.elapsedRealtime()
        // An exception counts as a failed probe.
        val passed = try { probeThroughProxy(check, false) } catch (_: Exception) { false }
        // A probe that outlived the runner or its binding says nothing about the current route.
        if (!check()) return
        // Latency is the elapsed time on the boot clock when the probe passed; a failure records 0
        // ms.
        val result = CriticalSiteProbeResult(
            if (passed) (SystemClock.elapsedRealtime() - started).toInt() else 0, passed)
        // When the stored context does not match, the sample is not queued, but the result below
        // still counts toward recovery.
        routeContext(binding, authEpoch, network, prefs)?.let { route ->
            synchronized(state.queue) {
                // A new route empties the queue first, so one batch never mixes routes: two
                // samples on route A followed by one on route B leave only the B sample.
                if (state.queue.current != route) { state.queue.clear(); state.queue.current = route }
                state.queue.items.add(
                    NativeProbeSample(generation, System.currentTimeMillis(), result.success, result.latencyMs))
            }
        }
        // Every result is recorded, success or not; when recordResult returns true, onRecovery
        // gets the fingerprint and the network seen at probe time.
        if (failures.recordResult(result.success)) {
            onRecovery(binding.fingerprint, NativeProbeWatchdogContext(binding, authEpoch, network))
        }
    }

    fun doSend() {
        val authEpoch = context.probePreferenceSnapshot()["probe_auth_epoch"] as? Long ?: 0L
        // The auth epoch is read at send time and passed to takeMatching along with a mapper for
        // the current generation; a null result sends nothing.
        val taken = synchronized(state.queue) {
            state.queue.takeMatching(authEpoch, NativeProbeMapper(generation))
        } ?: return
        val route = taken.context
        val samples = taken.samples
        // Only passed samples give latencies, so failures lower the success count but not the
        // average: samples of 100 ms and 200 ms plus one failure give an average of 150 and a
        // quality of degraded.
        val latencies = samples.filter { it.success }.map { it.latencyMs }
        val metrics = NativeProbeSupport.computeLatencyMetrics(ArrayList(latencies))
        val avgLatencyMs = if (latencies.isEmpty()) 0 else latencies.average().roundToInt()
        // The full sample count is checked first, so a batch in which every sample passed is good,
        // and one in which none passed is down.
        val quality = when (latencies.size) {
            samples.size -> "good"
            0 -> "down"
            else -> "degraded"
        }
        // The batch is stamped with the time of its newest sample.
        val observedAtMs = samples.maxOf { it.observedAtMs }
        val body = JSONObject(mapOf(
            "config_epoch" to route.binding.epoch,
            "config_fingerprint" to route.binding.fingerprint,
            "native_auth_epoch" to route.authEpoch,
            "network_type" to route.network.type,
            "path_type" to route.pathType,
            "server_name" to route.serverName,
            "path_id" to route.pathId,
            "bridge_name" to route.bridgeName,
            "asn" to route.asn,
            "isp_name" to route.ispName,
            "sample_count" to samples.size,
            "success_count" to latencies.size,
            "avg_latency_ms" to avgLatencyMs,
            "p95_ms" to metrics.p95,
            "jitter_ms" to metrics.jitter,
            "quality" to quality,
            "observed_at_ms" to observedAtMs,
        )).toString()
        // Carries the current start's generation and the route's auth epoch alongside the JSON
        // body and the summary fields.
        val batch = PendingProbeBatch(generation, route.authEpoch, observedAtMs, body,
            samples.size, quality, avgLatencyMs, route.deviceId)
        // Stored before the sink call, so lastBatch holds this batch even if batchSink throws.
        state.lastBatch = batch
        state.batchSink(batch)
    }

    /** The stored probe context, when it was written for [binding] under the live auth epoch. */
    private fun routeContext(
        binding: ProbeConfig,
        authEpoch: Long,
        network: NativeProbeNetworkContext,
        prefs: Map<String, Any?>,
    ): NativeProbeRouteContext? {
        // Refuses the context unless the stored config epoch and fingerprint match the binding,
        // and both the stored context's auth epoch and the live auth epoch equal the binding's
        // auth epoch.
        if (prefs["probe_config_epoch"] != binding.epoch ||
            prefs["probe_config_fingerprint"] != binding.fingerprint ||
            prefs["probe_context_auth_epoch"] != binding.authEpoch ||
            authEpoch != binding.authEpoch
        ) return null
        // ASN and ISP were stored for one network; on any other network they are unknown.
        val sameNetwork = network.identity != null && prefs["probe_asn_network_identity"] == network.identity
        // Any preference holding another type becomes null, and a non-positive ASN is dropped; for
        // example, a stored identity of wifi:7 against a current one of cellular:9 keeps the path
        // fields but nulls asn and ispName.
        return NativeProbeRouteContext(
            binding = binding,
            authEpoch = authEpoch,
            network = network,
            pathType = prefs["probe_path_type"] as? String,
            serverName = prefs["probe_server_name"] as? String,
            pathId = prefs["probe_path_id"] as? String,
            bridgeName = prefs["probe_bridge_name"] as? String,
            asn = (prefs["probe_asn"] as? Int)?.takeIf { it > 0 && sameNetwork },
            ispName = (prefs["probe_isp_name"] as? String)?.takeIf { sameNetwork },
            deviceId = prefs["probe_device_id"] as? String,
        )
    }

    companion object {
        /**
         * With 30 s sampling against a 300 s send, about ten timer samples fall into each batch.
         */
        private const val PROBE_PERIOD_MS = 30_000L
        private const val SEND_PERIOD_MS = 300_000L

        /**
         * A sample is current only for the exact generation of the start that took it.
         */
        @JvmStatic
        fun isSampleCurrent(generation: Long, sample: NativeProbeSample): Boolean =
            sample.sessionGeneration == generation

        /** No receiver for batches is configured in this app, so a batch ends here. */
        @JvmStatic
        fun processBatch(batch: PendingProbeBatch): Any? = batch
    }
}
