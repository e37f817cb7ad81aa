/*
 * Collects service-side checks: whether a probe binding is current, a platform route probe that
 * runs one at a time, whether the Flutter side sent a recent heartbeat, and the split-tunnel
 * policy. loadPolicy reads meshguard_prefs and passes the mode and apps to buildPolicy, which
 * checks the mode and drops this app and uninstalled packages.
 */
package site.callevik.meshguard

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import java.util.concurrent.RejectedExecutionException

object VpnHelper {
    /**
     * True only while the live, not retired service holds exactly [binding]; no service yields
     * false.
     */
    fun isBindingCurrent(binding: ProbeConfig): Boolean = ProbeStateCheck(1, binding)() as Boolean

    /**
     * One platform route probe at a time: a second request while one runs, or a task the
     * executor rejects, answers false at once.
     */
    fun probeViaPlatformRouteAsync(
        isProbeCurrent: () -> Boolean,
        includeTransferEvidence: Boolean,
        callback: ResultCallback,
    ) {
        // Only the caller that flips the flag from false to true starts a probe; any concurrent
        // caller gets false straight away.
        if (!platformProbeActive.compareAndSet(false, true)) return callback.onResult(false)
        try {
            probeExecutor.execute(AsyncCheckTask(isProbeCurrent, includeTransferEvidence, callback))
        } catch (_: RejectedExecutionException) {
            // A rejected task never runs, so the flag is reset here; without this no later probe
            // could start.
            platformProbeActive.set(false)
            callback.onResult(false)
        }
    }

    fun isFlutterAlive(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val heartbeatAtMs = MeshGuardVpnService.flutterHeartbeatAtMs
        // Needs attachment and a heartbeat under 90 s old that is not in the future. For example,
        // a heartbeat at 100000 checked at 150000 is 50000 old and counts as alive, while a check
        // at 190000 gives 90000 and does not. A heartbeat of 0 or below never counts.
        return MeshGuardVpnService.flutterAttached && heartbeatAtMs > 0 &&
            now >= heartbeatAtMs && now - heartbeatAtMs < 90_000
    }

    fun buildPolicy(
        context: Context,
        mode: String,
        apps: Set<String>,
    ): NativeVpnSplitTunnelPolicy {
        val packageName = context.packageName
        if (mode !in setOf("all", "include", "exclude")) {
            throw IllegalArgumentException("Invalid split mode")
        }
        // Mode all ignores the app list.
        if (mode == "all") return NativeVpnSplitTunnelPolicy(mode = mode, apps = emptySet())

        val nextApps = mutableSetOf<String>()
        apps.forEach { candidate ->
            if (candidate != packageName) {
                try {
                    // getApplicationInfo throws for a package that is not installed, so only
                    // installed packages are kept.
                    context.packageManager.getApplicationInfo(candidate, 0)
                    nextApps.add(candidate)
                } catch (_: PackageManager.NameNotFoundException) {
                    // Skip packages that are not installed.
                }
            }
        }
        // Include needs at least one installed app other than this one; exclude may end up with an
        // empty set.
        if (mode == "include" && nextApps.isEmpty()) throw NativeVpnSplitTunnelRejected()
        return NativeVpnSplitTunnelPolicy(mode = mode, apps = nextApps)
    }

    fun loadPolicy(context: Context): NativeVpnSplitTunnelPolicy {
        val prefs = context.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE).all
        // A missing mode falls back to all; a stored value that is not a string makes the cast
        // throw.
        val mode = prefs["split_mode"] as String? ?: "all"
        // A missing or non-set value yields an empty set; a set holding a non-string item makes
        // the cast throw.
        val apps = (prefs["split_apps"] as? Set<*>)
            ?.map { it as String }
            ?.toSet()
            ?: emptySet()
        return buildPolicy(context, mode, apps)
    }
}
