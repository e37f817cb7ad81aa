/*
 * Turns each battery broadcast into an event on a Flutter event channel.
 * ChargingStatusHandler.statusName maps the status extra to a name, which is sent as success; when
 * it gives no name, an UNAVAILABLE error is sent instead.
 */
package app.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import io.flutter.plugin.common.EventChannel

class ChargingStatusReceiver(handler: ChargingStatusHandler, val sink: EventChannel.EventSink) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val statusString = ChargingStatusHandler.statusName(status)
        if (statusString != null) {
            sink.success(statusString)
        } else {
            sink.error("UNAVAILABLE", "Charging status unavailable", null)
        }
    }
}
