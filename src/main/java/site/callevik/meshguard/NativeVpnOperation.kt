package site.callevik.meshguard

/** Captured service generation used to reject stale native callbacks. */
data class NativeVpnOperation(
    val generation: Long,
    val token: Long,
    val command: NativeVpnCommand?,
)
