package site.callevik.meshguard

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side, printing each reply
 * and each vpn_state event. Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = DartSide()
        fun show(method: String, arguments: Map<String, Any?>? = null, channel: String = DartSide.VPN) =
            println("$method -> ${dart.call(method, arguments, channel)}")

        println("sample Xray config: ${DartSide.CONFIG}")
        show("start", mapOf("config" to DartSide.CONFIG))
        show("getState")
        show("checkVpnAlive")
        show("awgStatus")
        show("probe", channel = DartSide.HEALTH)
        show("stop")
        show("getState")
        show("start")
        // State events come in through the main looper, so it keeps idling until at least two are
        // collected before they are printed.
        dart.await { dart.events.size >= 2 }
        println("vpn_state events: ${dart.events}")
        dart.close()
    }
}
