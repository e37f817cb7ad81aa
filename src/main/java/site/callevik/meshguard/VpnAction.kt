package site.callevik.meshguard

/** What runs once the user has answered the VPN consent dialog. */
sealed class VpnAction {
    /**
     * Sealed: a new subtype breaks exhaustive when expressions until they handle it.
     */
    object UserDecision : VpnAction()
}
