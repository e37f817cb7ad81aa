/*
 * Feeds ChargingStatusReceiver a battery-changed intent with a chosen status extra and returns
 * what reached the sink. A known code arrives as its statusName, and a code that statusName does
 * not know arrives as an UNAVAILABLE error.
 */
package app.battery

import android.content.Intent
import android.os.BatteryManager
import app.dispatch.RecordingSink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChargingStatusReceiverTest {
    private fun receive(status: Int): List<Any?> {
        val sink = RecordingSink()
        ChargingStatusReceiver(ChargingStatusHandler(), sink).onReceive(
            RuntimeEnvironment.getApplication(),
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status),
        )
        return sink.events
    }

    @Test fun knownStatusGoesToSink() {
        assertEquals(listOf<Any?>("charging"), receive(BatteryManager.BATTERY_STATUS_CHARGING))
    }

    @Test fun unknownCodeIsUnavailableError() {
        // 42 matches none of the five codes that statusName handles, so it returns null.
        assertEquals(listOf<Any?>("error:UNAVAILABLE"), receive(42))
    }
}
