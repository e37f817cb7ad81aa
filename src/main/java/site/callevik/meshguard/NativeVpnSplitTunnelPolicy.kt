/*
 * Holds a split-tunnel mode and app set and replays them through the allowed and disallowed
 * callbacks.
 */
package site.callevik.meshguard

data class NativeVpnSplitTunnelPolicy(
    val mode: String,
    val apps: Set<String>,
) {
    fun applyRules(
        packageName: String,
        allowed: (String) -> Boolean,
        disallowed: (String) -> Boolean,
    ) {
        if (mode == "include") {
            if (apps.count { allowed(it) } == 0) {
                throw NativeVpnSplitTunnelRejected()
            }
            return
        }

        // Outside include mode, excluding this app must succeed first; in exclude mode each listed
        // app is then excluded and its result ignored.
        if (!disallowed(packageName)) {
            throw IllegalStateException("Cannot exclude the VPN application")
        }
        if (mode == "exclude") {
            apps.forEach { disallowed(it) }
        }
    }
}
