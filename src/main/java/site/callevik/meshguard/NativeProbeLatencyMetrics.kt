/*
 * Carries 95th-percentile latency and jitter; each may be null.
 */
package site.callevik.meshguard

internal data class NativeProbeLatencyMetrics(
    val p95: Int?,
    val jitter: Int?
)
