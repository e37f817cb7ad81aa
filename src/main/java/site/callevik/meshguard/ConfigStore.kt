/*
 * Keeps the last tunnel config in encrypted preferences and the vpn_enabled flag in the plain
 * meshguard_prefs file. Reads try the encrypted store first and move any config still held in
 * plain storage into it. Saves stage the encrypted write together with removing the plain copy and
 * setting vpn_enabled to true.
 */
package site.callevik.meshguard

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object ConfigStore {
    fun securePrefs(context: Context): SharedPreferences {
        // Each call fetches or creates the AES-256-GCM master key and opens a new encrypted
        // preferences instance over the same file.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            "meshguard_secure_prefs",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    internal fun loadLastConfig(context: Context): String? {
        val secure = securePrefs(context).getString("last_config", null)
        if (secure != null) {
            return secure
        }

        val legacy = context.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
            .getString("last_config", null)
        // A config found only in plain storage is copied to the encrypted store and removed from
        // plain storage, so later calls take the encrypted path. Both writes use the asynchronous
        // apply.
        if (legacy != null) {
            securePrefs(context).edit()
                .putString("last_config", legacy)
                .apply()
            context.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("last_config")
                .apply()
        }
        // Null when neither store holds a config.
        return legacy
    }

    // Prepares both edits; the returned function applies them.
    fun prepareConfigSave(service: MeshGuardVpnService, config: String): () -> Any? = with(service) {
        val secureEditor = securePrefs(this)
            .edit()
            .putString("last_config", config)
        val legacyEditor = getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("last_config")
            .putBoolean("vpn_enabled", true)
        SupplierTask(secureEditor, 0, legacyEditor)
    }

    @JvmStatic
    fun disableVpn(context: Context) {
        // Clears only the flag; the stored config stays.
        context.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("vpn_enabled", false)
            .apply()
    }

    fun readProbePrefs(context: Context): Map<String, Any?> = context.probePreferenceSnapshot()
}
