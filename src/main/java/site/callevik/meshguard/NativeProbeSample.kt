package site.callevik.meshguard

/** One native probe outcome, tied to the runner generation that took it. */
data class NativeProbeSample(
    val sessionGeneration: Long,
    val observedAtMs: Long,
    val success: Boolean,
    val latencyMs: Int,
)
