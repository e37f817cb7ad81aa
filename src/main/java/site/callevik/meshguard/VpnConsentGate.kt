package site.callevik.meshguard

class VpnConsentGate(
    val sink: VpnPluginDispatcher,
    val allocateCode: () -> Int = ::nextRequestCode,
) {
    val releaseCode: () -> Unit = ::releaseRequestCode
    val timeoutMs = 14_000L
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
        sink.resolvePendingResult(pending.result)
        return true
    }
}
