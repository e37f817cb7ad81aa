/*
 * Checks the static helpers of TaskHost and its state rule using shadowed NetworkCapabilities:
 * transport names taken from capabilities, chunk counts, and which updates replace the current
 * value.
 */
package app.dispatch

import android.net.NetworkCapabilities
import androidx.datastore.core.Data
import androidx.datastore.core.Final
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TaskHostTest {
    /**
     * Builds capabilities with INTERNET as an option and the given transports added in the order
     * passed.
     */
    private fun caps(internet: Boolean, vararg transports: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { nc ->
            if (internet) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach { shadowOf(nc).addTransportType(it) }
        }

    @Test fun noInternetIsNone() {
        assertEquals(listOf("none"), TaskHost.transportNames(null))
        // Without INTERNET, even a Wi-Fi transport still yields none.
        assertEquals(listOf("none"), TaskHost.transportNames(caps(false, NetworkCapabilities.TRANSPORT_WIFI)))
    }

    @Test fun severalTransportsInCheckOrder() {
        val nc = caps(true, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI)
        // The transports are added as cellular, vpn, wifi but come back as wifi, vpn, mobile, so
        // the output follows the helper's own order and names cellular mobile.
        assertEquals(listOf("wifi", "vpn", "mobile"), TaskHost.transportNames(nc))
    }

    @Test fun internetWithoutListedTransportIsOther() {
        // INTERNET with no transport at all gives other.
        assertEquals(listOf("other"), TaskHost.transportNames(caps(true)))
    }

    @Test fun countChunks() {
        // The asserts count only whole chunks: 5 by 2 gives 2, 2 by 3 gives 0, and 3 by 3 gives 1.
        assertEquals(2, TaskHost.countChunks(5, 2))
        assertEquals(0, TaskHost.countChunks(2, 3))
        assertEquals(1, TaskHost.countChunks(3, 3))
    }

    @Test fun newerDataReplacesOlderDoesNot() {
        val host = TaskHost(9)
        val v2 = Data(2)
        host.updateState(v2)
        assertSame(v2, host.currentValue())
        // Data(1) arriving after Data(2) leaves that same Data(2) instance current.
        host.updateState(Data(1))
        assertSame(v2, host.currentValue())
    }

    @Test fun finalStateStays() {
        val host = TaskHost(9)
        val done = Final(1)
        host.updateState(done)
        // Once a Final is set, even a later Data is ignored.
        host.updateState(Data(5))
        assertSame(done, host.currentValue())
    }
}
