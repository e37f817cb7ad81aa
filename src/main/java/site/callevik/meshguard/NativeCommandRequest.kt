package site.callevik.meshguard

import android.content.Intent

/** An admitted operation with the intent that replays it after a deferral. */
data class NativeCommandRequest(
    val operation: NativeVpnOperation,
    val intent: Intent,
)
