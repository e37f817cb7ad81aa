/*
 * Records one pending probe upload with its session, auth epoch, timing, body and quality figures.
 */
package site.callevik.meshguard

data class PendingProbeBatch(
    val sessionGeneration: Long,
    val authEpoch: Long,
    val observedAtMs: Long,
    val body: String,
    val sampleCount: Int,
    val quality: String,
    val avgLatencyMs: Int,
    val deviceId: String?,
)
