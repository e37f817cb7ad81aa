/*
 * A no-argument callable whose kind picks the check: 0 asks BootReceiver.isVpnEnabled with value
 * as a Context. Any other kind compares the current service's probe config with value.
 */
package site.callevik.meshguard

import android.content.Context

/** Deferred checks, selected by [kind]. */
class ProbeStateCheck(
    private val kind: Int,
    private val value: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> BootReceiver.isVpnEnabled(value as Context)
            else -> {
                val binding = value as ProbeConfig?
                val owner = MeshGuardVpnService.serviceOwner
                val current = synchronized(owner) { owner.service }?.takeIf { !it.retired }
                val state = current?.probeConfigState
                // False when there is no service, it is retired, its state is null or the binding
                // is null.
                state != null && synchronized(state) { binding != null && state.value == binding }
            }
        }
    }
}
