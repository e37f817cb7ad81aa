package site.callevik.meshguard

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService

/**
 * Plays the Dart side and the system for [MainActivity] under Robolectric: sends method calls,
 * collects the state events, hands the VPN service the intents the app started and idles the
 * main looper until each reply arrives. Shared by the tests and the example.
 */
class DartSide {
    class Reply : MethodChannel.Result {
        /**
         * Volatile because replies can be set off the test thread.
         */
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
        override fun notImplemented() { error = "notImplemented"; done = true }
        override fun toString() = error?.let { "error $it" } ?: "$value"
    }

    init {
        AndroidKeyStoreProvider.install()
        // Consent was granted earlier; a test that needs the dialog sets a prepare intent.
        ShadowVpnService.setPrepareResult(null)
    }

    val activityController = Robolectric.buildActivity(MainActivity::class.java).setup().also { it.windowFocusChanged(true) }
    val activity: MainActivity = activityController.get()
    val app = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Any?>()
    var service: ServiceController<MeshGuardVpnService>? = null
    private var startId = 0
    /**
     * Calls go straight to the engine's messenger, as if sent from Dart.
     */
    private val messenger = activity.flutterEngine.dartExecutor

    init {
        // Collection starts here; events sent before this are not recorded.
        messenger.listen(STATE, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += errorCode }
            override fun endOfStream() {}
        })
    }

    fun call(method: String, arguments: Map<String, Any?>? = null, channel: String = VPN): Reply =
        send(method, arguments, channel).also { reply -> await { reply.done } }

    /** Sends a call without waiting for its reply. */
    fun send(method: String, arguments: Map<String, Any?>? = null, channel: String = VPN): Reply =
        Reply().also { messenger.invokeMethod(channel, method, arguments, it) }

    /** Idles the main looper and delivers started services until [condition] holds (10 s at most). */
    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Every started intent is delivered before the condition is checked, since a reply may
            // depend on the service having run it.
            while (true) startService(shadowOf(app).nextStartedService ?: break)
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The pause lets background threads make progress between looper passes.
            Thread.sleep(10)
        }
    }

    /** The system's part: a service that stopped itself is destroyed, then the intent goes to a live one. */
    fun startService(intent: Intent?) {
        // Like the system, a self-stopped service is destroyed before the next intent creates a
        // new one.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
        val controller = service ?: Robolectric.buildService(MeshGuardVpnService::class.java, intent).create()
        service = controller
        // A null intent is the OS restarting the sticky service; the controller would replace it.
        if (intent == null) controller.get().onStartCommand(null, 0, ++startId)
        else controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** Waits until the service's single worker has run everything queued so far. */
    fun drainService() {
        // An empty task on the single worker completes only after everything queued before it; the
        // reflection breaks if the field is renamed.
        val done = ReflectionHelpers.getStaticField<ExecutorService>(MeshGuardVpnService::class.java, "ioExecutor").submit {}
        await { done.isDone }
    }

    /** Stops the tunnel and waits until every engine and descriptor is released, then closes the activity. */
    fun close() {
        call("stop")
        // Waits until every retired instance stopped and no engine has an owner, so the next test
        // starts clean.
        await { MeshGuardVpnService.retirement.services.none { it.running } && EngineRegistry.owners.isEmpty() }
        service?.destroy()
        activityController.pause().stop().destroy()
    }

    companion object {
        const val VPN = "site.callevik.meshguard/vpn"
        const val STATE = "site.callevik.meshguard/vpn_state"
        const val HEALTH = "site.callevik.meshguard/network_health"
        /**
         * Two socks inbounds: tests check 10808 for listening, and hotswap changes only 10806.
         */
        val CONFIG = """{"inbounds":[{"tag":"socks","protocol":"socks","listen":"127.0.0.1","port":10808},""" +
            """{"tag":"probe","protocol":"socks","listen":"127.0.0.1","port":10806}],"outbounds":[{"protocol":"freedom"}]}"""
    }
}
