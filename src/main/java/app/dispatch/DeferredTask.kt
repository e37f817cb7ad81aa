/*
 * Runs one deferred action chosen by kind, casting target to the type that action needs, so a
 * mismatched kind and target fail with ClassCastException when run. The actions are: emitting the
 * active network's transport names to a connectivity stream, refreshing a fragment activity's
 * menu, a fully drawn report, a guarded back press, process lifecycle pause and stop dispatch, and
 * a platform views call. Any kind not listed drains a task queue.
 */
package app.dispatch

import android.net.ConnectivityManager
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import io.flutter.plugin.platform.PlatformViewsController
import queue.QueuedAction
import scheduler.TaskQueue
import widget.FontTarget

class DeferredTask(val kind: Int, val target: Any?) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Emits the transport names of the currently active network, as computed by
                // TaskHost.transportNames.
                val stream = target as ConnectivityStream
                val manager = stream.host.target as ConnectivityManager
                stream.sink.success(TaskHost.transportNames(
                    manager.getNetworkCapabilities(manager.activeNetwork)))
            }
            1 -> (target as FragmentActivity).invalidateMenu()
            2 -> {
                val reporter = target as ComponentActivity.ReportFullyDrawnExecutorImpl
                // The pending runnable runs at most once here, because the field is cleared right
                // after; a null field makes this step do nothing.
                reporter.currentRunnable?.run()
                reporter.currentRunnable = null
            }
            3 -> {
                val activity = target as ComponentActivity
                try {
                    // Only the two exceptions whose messages match exactly are swallowed, so a
                    // back press after state is saved, or with no fragment host handler, is
                    // dropped. Any other exception, or the same type with another message,
                    // propagates.
                    ComponentActivity.superOnBackPressed(activity)
                } catch (e: IllegalStateException) {
                    if (e.message != "Can not perform this action after onSaveInstanceState") {
                        throw e
                    }
                } catch (e: NullPointerException) {
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                        throw e
                    }
                }
            }
            4 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when no activity is resumed, and stop only when none is
                // started and pause has been sent, so ON_STOP never goes out before ON_PAUSE.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            5 -> PlatformViewsController.b(target as PlatformViewsController)
            6 -> (target as FontTarget)
            else -> {
                val taskQueue = target as TaskQueue
                val pending = taskQueue.queued
                // Drains actions from the head in order. The condition is checked after each
                // removal, so an action that sets activeTask ends the loop after it has been
                // removed, and the rest stay queued.
                while (!pending.isEmpty() && taskQueue.activeTask == null) {
                    (pending[0] as QueuedAction).action.run()
                    pending.removeAt(0)
                }
            }
        }
    }
}
