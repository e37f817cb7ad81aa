/*
 * Runs single dispatch tasks synchronously under Robolectric and checks what they send or change.
 * The tests cover a connectivity stream that reports the transport names of the active network,
 * and a SwitchTask that sets a flag and closes a socket. They also cover a SwitchTask that sends
 * disconnected to the plugin's sink only for the current registration while the service is down.
 */
package app.dispatch

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.flutter.plugin.common.EventChannel
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import site.callevik.meshguard.MeshGuardVpnService
import site.callevik.meshguard.VpnPlugin

/** Records what a stream is sent. */
class RecordingSink : EventChannel.EventSink {
    val events = mutableListOf<Any?>()
    override fun success(event: Any?) { events.add(event) }
    /**
     * Keeps only the code, so tests compare against strings such as error:UNAVAILABLE in the same
     * list as the successes.
     */
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { events.add("error:$errorCode") }
    override fun endOfStream() {}
}

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test fun connectivityStreamGetsActiveNetworkNames() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nc = ShadowNetworkCapabilities.newInstance()
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // The active network gets INTERNET plus Ethernet, so the single expected event is the list
        // containing ethernet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, nc)
        val sink = RecordingSink()
        // run is called directly, so the task's work is complete before the assertion.
        DeferredTask(0, ConnectivityStream(TaskHost(0, cm), sink)).run()
        assertEquals(listOf<Any?>(listOf("ethernet")), sink.events)
    }

    @Test fun watchdogSetsFlagAndClosesSocket() {
        val flag = AtomicBoolean()
        val socket = Socket()
        SwitchTask(flag, 3, socket).run()
        assertTrue(flag.get())
        assertTrue(socket.isClosed)
    }

    @Test fun disconnectedOnlyForCurrentRegistrationWhileDown() {
        val plugin = VpnPlugin()
        val sink = RecordingSink()
        val registration = Any()
        plugin.vpnNetworkToken.value = registration
        plugin.eventSink = sink
        try {
            MeshGuardVpnService.isRunning = true
            // While running with the current registration nothing is sent, and while down with
            // another token nothing is sent either; only down with the current token sends
            // disconnected.
            SwitchTask(plugin, 6, registration).run()
            MeshGuardVpnService.isRunning = false
            SwitchTask(plugin, 6, Any()).run()
            SwitchTask(plugin, 6, registration).run()
        } finally {
            // isRunning is static, so it is reset even if a run throws, and later tests do not
            // inherit it.
            MeshGuardVpnService.isRunning = false
        }
        assertEquals(listOf<Any?>("disconnected"), sink.events)
    }
}
