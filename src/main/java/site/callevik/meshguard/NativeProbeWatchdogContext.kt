package site.callevik.meshguard

/** What a watchdog recovery request was raised under: binding, auth epoch and network. */
data class NativeProbeWatchdogContext(
    val binding: ProbeConfig?,
    val authEpoch: Long,
    val network: NativeProbeNetworkContext,
)
