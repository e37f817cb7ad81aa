package site.callevik.meshguard

/**
 * One Flutter command sent to the service, acknowledged once through [complete]. The submitter is
 * [owner]; the service instance working on it is [claimedBy], null while the command is pending.
 */
class NativeVpnCommand(
    val id: Long,
    val deadlineMillis: Long,
    val owner: Any?,
    val complete: (Boolean) -> Any?,
    val queue: VpnOperationQueue,
) {
    /**
     * Volatile because it is read without the queue's lock.
     */
    @Volatile var claimedBy: MeshGuardVpnService? = null
    @Volatile var failure: NativeVpnCommandFailure? = null
    // The probe binding of the config the command applied.
    @Volatile var binding: ProbeConfig? = null

    // Finishes the command with false if it is still live.
    fun release() = queue.cancel(this)

    // Makes the command pending again, so a deferral or a new instance can claim it.
    fun detachService(service: MeshGuardVpnService) {
        // Only the instance holding the claim can clear it, under the queue's lock; another
        // instance's claim is left as is.
        synchronized(queue) { if (claimedBy === service) claimedBy = null }
    }
}
