package site.callevik.meshguard

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.net.InetSocketAddress
import java.time.Duration
import java.net.Socket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import shadows.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class MeshGuardVpnServiceTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity and service.
     */
    private val dart = DartSide()
    private val key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
    private val awg = "[Interface]\nPrivateKey = $key\nAddress = 10.8.0.2/32\n" +
        "[Peer]\nPublicKey = $key\nEndpoint = 203.0.113.1:51820\nAllowedIPs = 0.0.0.0/0\n"

    /**
     * Reset so tuns counts only this test's interfaces.
     */
    @Before fun setUp() = ShadowVpnServiceBuilder.reset()
    /**
     * Stops and waits for release, so no engine outlives the test.
     */
    @After fun tearDown() = dart.close()

    private fun send(action: String) = dart.startService(Intent(dart.app, MeshGuardVpnService::class.java).setAction(action))
    private fun released() = MeshGuardVpnService.retirement.services.none { it.running } && EngineRegistry.owners.isEmpty()
    private fun stoppedBySelf() = shadowOf(dart.service!!.get()).isStoppedBySelf
    private fun tuns() = ShadowVpnServiceBuilder.established().size
    /**
     * Reads notification 1, which the test takes to be the foreground notification.
     */
    private fun notice() = shadowOf(shadowOf(dart.app.getSystemService(NotificationManager::class.java))
        .getNotification(1)).contentText?.toString()
    /**
     * Connecting within 500 ms means the socks inbound on 10808 accepts.
     */
    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 10808), 500) } }.isSuccess
    private fun vpnEnabled() = dart.app.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE).getBoolean("vpn_enabled", false)
    private fun start() = dart.call("start", mapOf("config" to DartSide.CONFIG)).value as Map<*, *>

    @Test
    fun startRunsTheTunnelAndStopReleasesIt() {
        val reply = start()
        assertTrue(MeshGuardVpnService.isRunning && listening())
        assertEquals(1, tuns())
        assertTrue(NativeVpnEngine.Tun2Socks in EngineRegistry.owners)
        assertEquals("Подключено", notice())
        // Expected fingerprint: lowercase hex SHA-256 of the config's UTF-8 bytes, 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(DartSide.CONFIG.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, reply["config_fingerprint"])
        assertEquals(dart.service!!.get().probeConfigState.current()?.epoch, reply["config_epoch"])
        send("STOP")
        dart.await { !MeshGuardVpnService.isRunning && released() }
        assertFalse(listening())
    }

    @Test
    fun startWithoutConfigStops() {
        // A START intent with no config.
        send("START")
        dart.await { stoppedBySelf() }
        assertFalse(MeshGuardVpnService.isRunning)
        assertEquals(0, tuns())
    }

    @Test
    fun refusedConfigStopsAfterThreeAttempts() {
        assertEquals(false, dart.call("start", mapOf("config" to "not json")).value)
        dart.await { released() }
        // Counts the finished runFromJSON attempts; the service gives up after three.
        val attempts = ShadowLog.getLogsForTag("MeshGuardVPN").count { "runFromJSON attempt" in it.msg && "returned" in it.msg }
        assertEquals(3, attempts)
        assertFalse(MeshGuardVpnService.isRunning)
        assertEquals(0, tuns())
    }

    @Test
    fun hotswapKeepsTheTun() {
        start()
        // Only the probe port changes, so 10808 stays listening.
        val swapped = DartSide.CONFIG.replace("10806", "10807")
        val reply = dart.call("hotswap", mapOf("config" to swapped)).value as Map<*, *>
        assertEquals(true, reply["applied"])
        // Still one interface: the swap reused the tun.
        assertEquals(1, tuns())
        assertTrue(MeshGuardVpnService.isRunning && listening())
    }

    @Test
    fun refusedHotswapRestoresTheLastGoodConfig() {
        start()
        val reply = dart.send("hotswap", mapOf("config" to "not json"))
        // Waits for the reply or the service, then lets the worker finish the swap.
        dart.await { reply.done || dart.service != null }
        dart.drainService()
        assertEquals(1, tuns())
        assertTrue(MeshGuardVpnService.isRunning && listening())
        assertEquals("running", dart.call("getState").value)
        // The command was not applied: it answers false at its deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        dart.await { reply.done }
        assertEquals(false, reply.value)
    }

    @Test
    fun startAwgRunsTheBackupChannel() {
        assertEquals(true, dart.call("startAwg", mapOf("conf" to awg)).value)
        assertEquals(true, (dart.call("awgStatus").value as Map<*, *>)["up"])
        assertEquals("Резервный канал", notice())
    }

    @Test
    fun awgConfWithoutPrivateKeyStops() {
        val conf = awg.lines().filterNot { it.startsWith("PrivateKey") }.joinToString("\n")
        assertEquals(false, dart.call("startAwg", mapOf("conf" to conf)).value)
        assertEquals("Ошибка конфигурации", notice())
        assertFalse(MeshGuardVpnService.isRunning)
    }

    @Test
    fun nullIntentRestoresTheSavedConfigWhenEnabled() {
        start()
        dart.service!!.destroy() // the process dies; restore stays enabled
        dart.service = null
        dart.await { released() }
        dart.startService(null)
        dart.await { MeshGuardVpnService.isRunning }
        // Two interfaces: the first start's and the restored one's, since the builder was not
        // reset between them.
        assertEquals(2, tuns())
        assertTrue(listening())
    }

    @Test
    fun nullIntentStopsWhenNotEnabled() {
        // A config is saved but vpn_enabled stays false.
        ConfigStore.securePrefs(dart.app).edit().putString("last_config", DartSide.CONFIG).commit()
        dart.startService(null)
        dart.await { stoppedBySelf() }
        assertFalse(MeshGuardVpnService.isRunning)
        assertEquals(0, tuns())
    }

    @Test
    fun revokeRetiresAndDisablesRestore() {
        start()
        // Called directly, the way the system revokes permission.
        dart.service!!.get().onRevoke()
        dart.await { released() }
        assertFalse(MeshGuardVpnService.isRunning || listening() || vpnEnabled())
        assertTrue(dart.service!!.get().retired)
    }
}
