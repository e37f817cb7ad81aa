/*
 * Restores the VPN after device boot. The service is started only when the saved enabled flag is
 * set, a non-blank last config exists and VPN consent is still held; it is started in the
 * foreground with that config. The matching admission result is then logged. Any exception is
 * caught and logged by its class name only.
 */
package site.callevik.meshguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        private const val PREFS = "meshguard_prefs"
        private const val KEY_VPN_ENABLED = "vpn_enabled"
        private const val KEY_LAST_CONFIG = "last_config"
        private const val SECURE_PREFS = "meshguard_secure_prefs"

        /**
         * Reads the flag from private prefs; a missing key counts as disabled.
         */
        fun isVpnEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_VPN_ENABLED, false)

        fun loadLastConfig(context: Context): String? = ConfigStore.loadLastConfig(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        try {
            // The checks run in order and the first one that fails decides the result; for
            // example, enabled with a blank config gives MissingConfig without any consent check.
            val admission = if (!isVpnEnabled(context)) {
                NativeBootVpnAdmission.Result.Disabled
            } else {
                val config = lastConfig(context)?.takeUnless { it.isBlank() }
                when {
                    config == null -> NativeBootVpnAdmission.Result.MissingConfig
                    !hasVpnConsent(context) -> NativeBootVpnAdmission.Result.ConsentRequired
                    // Re-check: the VPN may have been disabled in the meantime
                    !isVpnEnabled(context) -> NativeBootVpnAdmission.Result.Disabled
                    else -> {
                        startVpnService(context, config)
                        NativeBootVpnAdmission.Result.StartRequested
                    }
                }
            }
            when (admission) {
                NativeBootVpnAdmission.Result.Disabled ->
                    Log.i(TAG, "Boot restore: disabled")
                NativeBootVpnAdmission.Result.MissingConfig ->
                    Log.w(TAG, "Boot restore: no cached config")
                NativeBootVpnAdmission.Result.ConsentRequired ->
                    Log.w(TAG, "Boot restore: user consent required")
                NativeBootVpnAdmission.Result.StartRequested ->
                    Log.i(TAG, "Boot restore: prepared, service start requested")
            }
        } catch (e: Exception) {
            // Never crash on boot
            Log.e(TAG, "Boot restore failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Starts the service as a foreground service with action "START" and the raw config JSON in
     * the "config" extra.
     */
    private fun startVpnService(context: Context, configJson: String) {
        val serviceIntent = Intent(context, MeshGuardVpnService::class.java).apply {
            action = "START"
            putExtra("config", configJson)
        }
        context.startForegroundService(serviceIntent)
    }

    private fun lastConfig(context: Context): String? {
        return loadLastConfig(context)
    }

    /**
     * VpnService.prepare returns null only when this app already holds VPN consent; otherwise the
     * user must approve first.
     */
    private fun hasVpnConsent(context: Context): Boolean = VpnService.prepare(context) == null
}
