package site.callevik.meshguard

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnPluginTest {
    private val dart = DartSide()

    @After
    fun tearDown() = dart.close()

    @Test
    fun startRepliesWithTheBindingAndStopStops() {
        val reply = dart.call("start", mapOf("config" to DartSide.CONFIG)).value as Map<*, *>
        assertEquals(true, reply["applied"])
        assertEquals("running", dart.call("getState").value)
        assertEquals(true, dart.call("checkVpnAlive").value)
        assertEquals(true, dart.call("stop").value)
        assertEquals("stopped", dart.call("getState").value)
    }
}
