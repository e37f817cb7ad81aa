/*
 * Drives the probe calls of the VPN channel through DartSide against a live MainActivity and
 * service. The tests cover the token, and storing a probe context only under the binding that
 * start returns. They also cover the auth clear that bumps probe_auth_epoch, the network identity
 * string, and the route check that dials the config's probe inbound. The last two cover latency
 * metrics and a watchdog recovery run while Flutter is marked gone. Static Flutter flags and the
 * default ProxySelector are captured at construction and put back after each test.
 */
package site.callevik.meshguard

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.time.Duration
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import shadows.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    private val dart = DartSide()
    private val prefs = dart.app.getSharedPreferences("meshguard_prefs", 0)
    private val attached = MeshGuardVpnService.flutterAttached
    private val heartbeat = MeshGuardVpnService.flutterHeartbeatAtMs
    private val proxySelector = ProxySelector.getDefault()

    @After
    fun tearDown() {
        MeshGuardVpnService.flutterAttached = attached
        MeshGuardVpnService.flutterHeartbeatAtMs = heartbeat
        ProxySelector.setDefault(proxySelector)
        // close runs after the statics are restored; it stops the tunnel and waits until every
        // engine is released.
        dart.close()
    }

    /** Starts the tunnel and returns its binding: config_epoch, config_fingerprint, native_auth_epoch. */
    private fun start(): Map<String, Any?> =
        (dart.call("start", mapOf("config" to DartSide.CONFIG)).value as Map<*, *>)
            .filterKeys { it != "applied" }.mapKeys { it.key as String }

    /**
     * Returns only the reply value, so an error reply reads as null.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call(method, args).value

    /**
     * Reads a private field of MeshGuardVpnService by reflection, with owner as the service
     * instance.
     */
    private fun field(owner: Any?, name: String): Any? =
        MeshGuardVpnService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun tokenIsStoredAndAnEmptyOneRefused() {
        assertEquals(true, call("setProbeToken", mapOf("token" to "jwt")))
        // An empty token is refused and leaves the stored token in place.
        assertEquals(false, call("setProbeToken", mapOf("token" to "")))
        assertEquals("jwt", prefs.getString("probe_jwt_token", null))
    }

    @Test
    fun contextIsStoredOnlyForTheLiveBinding() {
        val binding = start()
        assertEquals(true, call("setProbeContext", binding + ("path_type" to "direct")))
        assertEquals(binding["config_epoch"], prefs.getString("probe_config_epoch", null))
        assertEquals(binding["config_fingerprint"], prefs.getString("probe_config_fingerprint", null))
        // The -1 default makes a missing value fail the comparison.
        assertEquals(binding["native_auth_epoch"], prefs.getLong("probe_context_auth_epoch", -1))
        assertEquals("direct", prefs.getString("probe_path_type", null))
        // A wrong epoch or a missing fingerprint is refused even when the rest of the binding is
        // intact.
        assertEquals(false, call("setProbeContext", binding + ("config_epoch" to "stale:1")))
        assertEquals(false, call("setProbeContext", binding - "config_fingerprint"))
    }

    @Test
    fun clearingAuthDropsTheTokenAndOldContexts() {
        val binding = start()
        call("setProbeToken", mapOf("token" to "jwt"))
        assertEquals(true, call("clearProbeAuth"))
        assertNull(prefs.getString("probe_jwt_token", null))
        // The epoch moves from its absent 0 to 1, so the binding that start returned no longer
        // matches and setProbeContext is refused.
        assertEquals(1L, prefs.getLong("probe_auth_epoch", 0))
        assertEquals(false, call("setProbeContext", binding))
    }

    @Test
    fun networkIdentityIsTypeAndHandleOrNone() {
        val cm = dart.app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, wifi)
        // Uses the same type:handle form that platformProbeNetworkContext builds.
        assertEquals("wifi:${network.networkHandle}", call("getProbeNetworkIdentity"))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertNull(call("getProbeNetworkIdentity"))
    }

    @Test
    fun routeCheckIsRefusedWithoutTheLiveBinding() {
        // Without arguments there is no binding to match, so the check is refused.
        assertEquals(false, call("verifyPlatformRouteHttps"))
        val binding = start()
        assertEquals(false, call("verifyPlatformRouteHttps", binding + ("config_epoch" to "other:1")))
    }

    @Test
    fun routeCheckProbesThroughTheSocksStandIn() {
        val binding = start()
        val dialed = mutableListOf<URI>()
        // Records every URI the JVM asks it to route and answers NO_PROXY, so the dial attempt can
        // be observed.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = synchronized(dialed) { dialed += uri; listOf(Proxy.NO_PROXY) }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        assertEquals(false, call("verifyPlatformRouteHttps", binding))
        assertTrue(synchronized(dialed) { URI("socket://127.0.0.1:10806") in dialed })
    }

    @Test
    fun latencyMetricsGiveP95AndJitterOrNull() {
        val m = NativeProbeSupport.computeLatencyMetrics(ArrayList((1..20).toList()))
        assertEquals(19, m.p95)
        assertEquals(6, m.jitter) // sample standard deviation of 1..20 is 5.92
        // As asserted, 0 does not count: only 42 remains, which gives a p95 but no jitter, and a
        // lone negative value gives neither.
        assertEquals(NativeProbeLatencyMetrics(42, null), NativeProbeSupport.computeLatencyMetrics(arrayListOf(0, 42)))
        assertEquals(NativeProbeLatencyMetrics(null, null), NativeProbeSupport.computeLatencyMetrics(arrayListOf(-5)))
    }

    @Test
    fun watchdogRestartsXrayInPlaceOnceWithinTheThrottleWindow() {
        start()
        // Clears both Flutter liveness statics so the native watchdog path runs; tearDown restores
        // them.
        MeshGuardVpnService.flutterAttached = false
        MeshGuardVpnService.flutterHeartbeatAtMs = 0L
        // The device has been up past the heartbeat window.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        val service = dart.service!!.get()
        // Reflection reaches the live service's private recovery flag and probe runner.
        val queued = field(service, "nativeRecoveryQueued") as AtomicBoolean
        val tuns = ShadowVpnServiceBuilder.established().size
        // Runs the kind 0 task on the service's runner three times directly, without waiting for
        // its timer.
        fun failThreeProbes() = repeat(3) { ProbeTimerTask(field(service, "probeRunner") as NativeProbeRunner, 0).run() }
        failThreeProbes()
        // Recovery counts as done once exactly one more tun interface has been established and the
        // queued flag is clear.
        dart.await { ShadowVpnServiceBuilder.established().size == tuns + 1 && !queued.get() }
        assertEquals(true, MeshGuardVpnService.isRunning)
        failThreeProbes()
        // drainService lets any recovery queued by the second round run before the count, which
        // must still show only one extra interface.
        dart.drainService()
        assertEquals(tuns + 1, ShadowVpnServiceBuilder.established().size)
        assertEquals("running", call("getState"))
    }
}
