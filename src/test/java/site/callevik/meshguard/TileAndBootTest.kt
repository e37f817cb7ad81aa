/*
 * Robolectric tests for the Quick Settings tile service and the boot receiver. They check both
 * against the "meshguard_prefs" flag "vpn_enabled" and the config saved in ConfigStore. The tunnel
 * is started through the harness's "start" method call. BootReceiver is invoked directly, and the
 * service it starts, if any, is read back from the application shadow. Each test gets a fresh
 * harness and tile, and tearDown closes the harness.
 */
package site.callevik.meshguard

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TileAndBootTest {
    private val dart = DartSide()
    private val app = dart.app
    private val prefs = app.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
    /**
     * Only onCreate runs here, so each test calls the tile's listening, added and click callbacks
     * itself.
     */
    private val tile = Robolectric.buildService(VpnTileService::class.java).create().get()

    @After
    fun tearDown() = dart.close()

    @Test
    fun tileFollowsTheTunnelAndAClickStopsIt() {
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        dart.call("start", mapOf("config" to DartSide.CONFIG))
        assertTrue(prefs.getBoolean("vpn_enabled", false))
        // The tunnel starts after onStartListening has already set the tile inactive, so this
        // passes only if onTileAdded refreshes the state.
        tile.onTileAdded()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        // The stop happens asynchronously, so the test waits for the service to report it is not
        // running. The default of true on the next line means a missing key fails, so the stop
        // must write false explicitly.
        dart.await { !MeshGuardVpnService.isRunning }
        assertFalse(prefs.getBoolean("vpn_enabled", true))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun clickWhileStoppedOpensTheAppToConnect() {
        // The system's Quick Settings host launches the pending intent the tile hands it.
        val host = Class.forName("android.service.quicksettings.IQSService")
        // The hidden mService field is replaced with a proxy of the Quick Settings host interface.
        // startActivity fires the PendingIntent passed as its second argument, so the launch lands
        // in the shadow's started activities, and every other host call returns null.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(host.classLoader, arrayOf(host)) { _, method, args ->
            if (method.name == "startActivity") (args[1] as PendingIntent).send()
            null
        })
        tile.onClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("auto_connect", false))
    }

    /**
     * Each call takes the next started service off the shadow, or gives null if none started, so
     * repeated calls in one test see only their own start.
     */
    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        BootReceiver().onReceive(app, Intent(action))
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootRestoresTheSavedTunnel() {
        ConfigStore.securePrefs(app).edit().putString("last_config", DartSide.CONFIG).commit()
        prefs.edit().putBoolean("vpn_enabled", true).commit()
        val start = boot()!!
        assertEquals("START", start.action)
        assertEquals(DartSide.CONFIG, start.getStringExtra("config"))
    }

    @Test
    fun bootStartsNothingWithoutEverythingInPlace() {
        prefs.edit().putBoolean("vpn_enabled", true).commit()
        assertNull(boot())
        ConfigStore.securePrefs(app).edit().putString("last_config", DartSide.CONFIG).commit()
        // A non-null prepare result means VPN consent is still needed, so boot must not start the
        // service.
        ShadowVpnService.setPrepareResult(Intent())
        assertNull(boot())
        ShadowVpnService.setPrepareResult(null)
        // Config, flag and consent are all in place here, so the null result shows that this
        // action alone does not start the tunnel.
        assertNull(boot(Intent.ACTION_MY_PACKAGE_REPLACED))
        prefs.edit().putBoolean("vpn_enabled", false).commit()
        assertNull(boot())
    }
}
