/*
 * Runs one deferred action picked by kind, using first and second as that action's two arguments,
 * cast to the types that kind expects. The actions are: closing a socket after raising a flag,
 * emitting values to a connectivity stream or a pending reply, failing on a strict-mode violation,
 * and VPN plugin callbacks. Kind 9 starts a dispatched task's step, and any unlisted kind moves a
 * task from pending to running in its dispatcher.
 */
package app.dispatch

import android.graphics.Typeface
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.fragment.app.strictmode.Violation
import io.flutter.plugin.common.MethodChannel
import java.net.Socket
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import widget.FontTarget
import site.callevik.meshguard.MeshGuardVpnService
import site.callevik.meshguard.VpnPlugin
import site.callevik.meshguard.PendingVpnConsent
import replies.PendingReply
import scheduler.DispatchedTask
import scheduler.TaskDispatcher
import scheduler.TaskQueue
import scheduler.TaskStep

class SwitchTask(val first: Any?, val kind: Int, val second: Any?) : Runnable {

    override fun run() {
        when (kind) {
            // The flag is set before the close, so it already reads true when the socket closes;
            // any exception from close is discarded.
            3 -> {
                (first as AtomicBoolean).set(true)
                try { (second as Socket).close() } catch (_: Exception) {}
            }
            0 -> {
                val stream = first as ConnectivityStream
                val networkNames = second as ArrayList<String>
                stream.sink.success(networkNames)
            }
            // Logs the violation and then throws it on the thread running this task, so that
            // thread's flow ends unless a caller up the stack catches it.
            1 -> {
                val fragmentName = first as String
                val violation = second as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }
            2 -> {
                ComponentActivity.addObserverForBackInvoker(first as ComponentActivity, second as OnBackPressedDispatcher)
            }
            4 -> VpnPlugin.probeProxyPort(first as VpnPlugin, second as MethodChannel.Result)
            5 -> VpnPlugin.onConsentDeadline(first as VpnPlugin, second as PendingVpnConsent)
            // Reports a disconnection only when the registration carried here is still the one
            // held in vpnNetworkToken (compared by identity) and the service reports not running.
            // A callback from an older registration, or one that arrives while the service still
            // runs, emits nothing.
            6 -> {
                val plugin = first as VpnPlugin
                val registration = second
                val holder = plugin.vpnNetworkToken
                val vpnUp = MeshGuardVpnService.isRunning
                if (holder.value === registration && !vpnUp) {
                    Log.w("VpnPlugin", ">>> VPN network LOST (TRANSPORT_VPN) — syncing state")
                    plugin.eventSink?.success("disconnected")
                }
            }
            7 -> (first as FontTarget).onFontLoaded(second as Typeface)
            8 -> {
                val reply = first as PendingReply
                reply.result.success(second)
            }
            // Runs the step's action first, then records the step as current and calls onStart, so
            // onStart sees the new step.
            9 -> {
                val task = first as DispatchedTask
                val step = second as TaskStep
                step.action.run()
                task.current = step
                task.onStart.run()
            }
            else -> {
                val dispatcher = first as TaskDispatcher
                val task = second as DispatchedTask
                // The pending, running and byKey collections are changed only under the
                // dispatcher's own lock.
                synchronized(dispatcher) {
                    // The snapshot is taken before this task is added, so the loop below refreshes
                    // only tasks that were already running, and this task is refreshed exactly
                    // once.
                    val othersRunning = HashSet(dispatcher.running)
                    dispatcher.pending.remove(task)
                    dispatcher.running.add(task)
                    val currentStep = task.current
                    val stepHost = if (currentStep == null) {
                        null
                    } else {
                        currentStep.host
                    }
                    // The key mapping is dropped when the current step has no host or its host
                    // queue is inactive; with no current step there is no key, so nothing is
                    // removed.
                    if (currentStep == null || stepHost == null || !(stepHost.target as TaskQueue).isActive()) {
                        val currentKey = task.current?.key()
                        if (currentKey != null) {
                            dispatcher.byKey.remove(task.current?.key())
                        }
                    }
                    // The moved task is refreshed first, then each task that was already running.
                    dispatcher.refresh(task)
                    for (runningTask in othersRunning) {
                        dispatcher.refresh(runningTask as DispatchedTask)
                    }
                }
            }
        }
    }
}
