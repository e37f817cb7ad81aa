package site.callevik.meshguard

import io.flutter.plugin.common.MethodChannel

/** Consent requests; [replyCancelled] answers the caller of a request that was cancelled or expired. */
class VpnConsentGate(
    val allocateCode: () -> Int? = ::nextRequestCode,
    val replyCancelled: (MethodChannel.Result) -> Unit,
) {
    val releaseCode: () -> Unit = ::releaseRequestCode
    // The clock of the command deadlines.
    val clock: () -> Long = MeshGuardVpnService.commands.clock
    val graceMs = VpnPlugin.COMMAND_ACK_GRACE_MS
    val requests = mutableSetOf<Int>()
    var pendingConsent: PendingVpnConsent? = null

    /**
     * A null code completes any pending consent; a mismatched code leaves it in place and returns
     * false.
     */
    @Synchronized
    fun completeConsent(code: Int?): Boolean {
        val pending = pendingConsent ?: return false
        if (code != null && pending.requestCode != code) return false
        pendingConsent = null
        replyCancelled(pending.result)
        return true
    }
}
