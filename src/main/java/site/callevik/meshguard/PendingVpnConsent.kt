package site.callevik.meshguard

import io.flutter.plugin.common.MethodChannel

/**
 * A null expiry means the consent never times out.
 */
data class PendingVpnConsent(
    val requestCode: Int,
    val action: VpnAction,
    val result: MethodChannel.Result,
    val expiresAtMs: Long?,
)
