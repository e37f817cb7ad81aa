package site.callevik.meshguard

/** Captured service generation used to reject stale native callbacks. */
data class NativeVpnOperation(
    val generation: Long,
    val command: Long,
    val completion: NativeVpnCommand?,
)
