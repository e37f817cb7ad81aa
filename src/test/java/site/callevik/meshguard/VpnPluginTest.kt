/*
 * Robolectric tests of the plugin's method channels, driven through the harness by method name,
 * with replies, error codes and device side effects checked. Start and stop are checked together
 * with the state event stream and the saved enabled flag. VPN consent is answered through the
 * activity shadow. Split-tunnel settings are written, rejected and revalidated, and device
 * queries, settings pages, app listing and the network health channel are also covered. The
 * install helper adds fake packages so the app listing and split-tunnel checks have real entries.
 */
package site.callevik.meshguard

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnPluginTest {
    private val dart = DartSide()
    private val prefs = dart.app.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() = dart.close()

    /**
     * The label is the text after the last dot, so "com.example.alpha" is listed as "alpha".
     * INTERNET is requested unless internet is false, and a MAIN/LAUNCHER activity "$name.Main" is
     * added unless launcher is false.
     */
    private fun install(name: String, internet: Boolean = true, launcher: Boolean = true) {
        val pm = shadowOf(dart.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name.substringAfterLast('.') }
            requestedPermissions = if (internet) arrayOf("android.permission.INTERNET") else arrayOf()
        })
        if (launcher) {
            val component = ComponentName(name, "$name.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun startRepliesWithTheBindingStreamsStateAndStopStops() {
        val reply = dart.call("start", mapOf("config" to DartSide.CONFIG)).value as Map<*, *>
        assertEquals(true, reply["applied"])
        // Only the fingerprint's length is checked, not its content.
        assertEquals(64, (reply["config_fingerprint"] as String).length)
        assertEquals("running", dart.call("getState").value)
        assertEquals(true, dart.call("checkVpnAlive").value)
        assertEquals(true, dart.call("stop").value)
        assertEquals("stopped", dart.call("getState").value)
        // checkVpnAlive only turns false once the service's pending work has run, even though stop
        // has already returned and getState says "stopped".
        dart.drainService()
        assertEquals(false, dart.call("checkVpnAlive").value)
        // Events arrive asynchronously. The test waits for two of them, then requires exactly
        // "connected" followed by "disconnected".
        dart.await { dart.events.size >= 2 }
        assertEquals(listOf("connected", "disconnected"), dart.events)
        assertFalse(prefs.getBoolean("vpn_enabled", true))
    }

    @Test
    fun startAsksForConsentAndFollowsTheAnswer() {
        // A non-null prepare result makes start launch the consent activity for a result before it
        // replies.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val host = shadowOf(dart.activity)
        // send returns at once with a pending handle, because the reply only comes after the
        // activity result below is delivered.
        val refused = dart.send("start", mapOf("config" to DartSide.CONFIG))
        val dialog = host.nextStartedActivityForResult
        host.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null)
        dart.await { refused.done }
        assertEquals("PERMISSION_DENIED", refused.error)

        // The prepare result is still set, so the second start asks for consent again and gets a
        // fresh dialog.
        val granted = dart.send("start", mapOf("config" to DartSide.CONFIG))
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        dart.await { granted.done }
        assertEquals(true, (granted.value as Map<*, *>)["applied"])
        assertTrue(MeshGuardVpnService.isRunning)
    }

    @Test
    fun mistakenCallsAreRefused() {
        // A start with no arguments and an AmneziaWG start with a null conf both fail with
        // NO_CONFIG, and an unknown method falls through to notImplemented.
        assertEquals("NO_CONFIG", dart.call("start").error)
        assertEquals("NO_CONFIG", dart.call("startAwg", mapOf("conf" to null)).error)
        assertEquals("notImplemented", dart.call("fly").error)
    }

    @Test
    fun plainQueriesAnswerFromTheDevice() {
        assertEquals(mapOf("uplink" to 0L, "downlink" to 0L, "raw" to ""), dart.call("getStats").value)
        assertTrue((dart.call("getVersion").value as String).isNotEmpty())
        assertEquals(LibXray.geoDir(dart.app.filesDir).absolutePath, dart.call("getGeoDirPath").value)
        // The flag is cleared first so that the heartbeat is seen to set it.
        MeshGuardVpnService.flutterAttached = false
        assertEquals(true, dart.call("flutterHeartbeat").value)
        assertTrue(MeshGuardVpnService.flutterAttached)
        assertEquals(false, (dart.call("awgStatus").value as Map<*, *>)["up"])
        assertEquals(true, dart.call("requestPermission").value)
        // Naming this package as the always-on VPN app gives isUs and anyApp true. The lockdown
        // setting is never written, so it reads false.
        Settings.Secure.putString(dart.app.contentResolver, "always_on_vpn_app", dart.app.packageName)
        assertEquals(mapOf("readable" to true, "isUs" to true, "anyApp" to true, "lockdown" to false), dart.call("getAlwaysOnStatus").value)
        // Robolectric does not exempt the package from battery optimization until the shadow is
        // told to.
        assertEquals(true, dart.call("isBatteryOptimized").value)
        shadowOf(dart.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(dart.app.packageName, true)
        assertEquals(false, dart.call("isBatteryOptimized").value)
    }

    @Test
    fun settingsPagesAreOpened() {
        assertEquals(true, dart.call("openVpnSettings").value)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
        assertEquals(true, dart.call("requestBatteryWhitelist").value)
        val whitelist = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, whitelist.action)
        assertEquals("package:${dart.app.packageName}", whitelist.dataString)
    }

    @Test
    fun splitTunnelIsValidatedBeforeItIsStored() {
        install("com.example.beta")
        // A valid include list is stored. Each of the three rejected calls that follow must leave
        // the stored mode and apps unchanged, as the getters then show.
        assertEquals(true, dart.call("setSplitTunnelConfig", mapOf("mode" to "include", "apps" to listOf("com.example.beta"))).value)
        assertEquals(false, dart.call("setSplitTunnelMode", mapOf("mode" to "some")).value)
        assertEquals(false, dart.call("setSplitTunnelApps", mapOf("apps" to listOf("com.example.gone"))).value)
        assertEquals(false, dart.call("setSplitTunnelConfig", mapOf("mode" to "exclude")).value)
        assertEquals("include", dart.call("getSplitTunnelMode").value)
        assertEquals(listOf("com.example.beta"), dart.call("getSplitTunnelApps").value)
        assertEquals(true, dart.call("validateSplitTunnelConfig").value)

        // Deleting the package after it was stored makes validation fail, and start checks this
        // itself and refuses with INVALID_SPLIT_TUNNEL.
        shadowOf(dart.app.packageManager).deletePackage("com.example.beta")
        assertEquals(false, dart.call("validateSplitTunnelConfig").value)
        assertEquals("INVALID_SPLIT_TUNNEL", dart.call("start", mapOf("config" to DartSide.CONFIG)).error)
    }

    @Test
    fun installedAppsAreLauncherAppsAskingForInternet() {
        install("com.example.zeta")
        install("com.example.alpha")
        install("com.example.offline", internet = false)
        install("com.example.service", launcher = false)
        // The offline package has no INTERNET request and the service package has no launcher, so
        // only alpha and zeta remain. They come back sorted by label even though zeta was
        // installed first.
        val apps = dart.call("getInstalledApps").value as List<*>
        assertEquals(listOf("alpha", "zeta"), apps.map { (it as Map<*, *>)["appName"] })
        // The package-name list includes the launcher-less package and this app, so it is not
        // filtered the way the app list is.
        val names = dart.call("getInstalledPackageNames").value as List<*>
        assertTrue(names.containsAll(listOf("com.example.service", dart.app.packageName)))
    }

    @Test
    fun networkHealthProbeReportsTheActiveNetwork() {
        val cm = dart.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network has Wi-Fi transport and the INTERNET capability but no VALIDATED
        // capability, so validated is false.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val health = dart.call("probe", channel = DartSide.HEALTH).value as Map<*, *>
        assertEquals("wifi", health["transport"])
        assertEquals(true, health["internetCap"])
        assertEquals(false, health["validated"])

        // With no default network active and no active network info, the probe gives a reason
        // instead of transport details.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("no_active", (dart.call("probe", channel = DartSide.HEALTH).value as Map<*, *>)["reason"])
    }
}
