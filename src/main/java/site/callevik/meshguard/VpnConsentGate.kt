package site.callevik.meshguard

import io.flutter.plugin.common.MethodChannel

/** Consent requests; [sink] answers the caller of a request that was cancelled or expired. */
class VpnConsentGate(
    val allocateCode: () -> Int? = ::nextRequestCode,
    val sink: (MethodChannel.Result) -> Unit,
) {
    val releaseCode: () -> Unit = ::releaseRequestCode
    // The clock of the command deadlines.
    val timeoutMs: () -> Long = MeshGuardVpnService.commands.clock
    val graceMs = 14_000L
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
        sink(pending.result)
        return true
    }
}
