package app.battery

import android.os.BatteryManager

/**
 * The charging status stream's handler; it names the BatteryManager status codes.
 */
class ChargingStatusHandler {
    companion object {
        /** The name of a BATTERY_STATUS_* code, or null for a code it does not know. */
        @JvmStatic
        fun statusName(status: Int): String? = when (status) {
            // Codes not listed here give null; the receiver test expects an UNAVAILABLE error on
            // the sink for such a code.
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "connected_not_charging"
            BatteryManager.BATTERY_STATUS_UNKNOWN -> "unknown"
            else -> null
        }
    }
}
