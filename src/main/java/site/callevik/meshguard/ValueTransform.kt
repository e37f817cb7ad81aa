/*
 * A one-argument function whose mode selects a cast and an operation. Modes 0, 4 and 7 format a
 * byte as two lowercase hex digits, and 1, 2, 3 and 5 forward to other objects. Mode 6 turns null
 * into an empty string, and unlisted modes return true.
 */
package site.callevik.meshguard

/** Shared transforms and predicates, selected by [mode]. */
class ValueTransform(private val mode: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? = when (mode) {
        0 -> (value as Byte).let { "%02x".format(it) }
        1 -> (value as String).let { LibXray.invokeNative(it) }
        2 -> (value as Boolean).let { MeshGuardVpnService.discardFlag(it) }
        3 -> (value as Boolean).let { MeshGuardVpnService.ignoreFlag(it) }
        4 -> (value as Byte).let { "%02x".format(it) }
        5 -> (value as PendingProbeBatch).let { NativeProbeRunner.processBatch(it) }
        6 -> (value as String?).orEmpty()
        7 -> (value as Byte).let { "%02x".format(it) }
        8 -> {
            val entry = value as Map.Entry<Long, NativeCommandEntry>
            val holder = entry.value
            val command = holder.request.operation.command
            // True when the entry's operation has no command or its queue no longer holds it live;
            // isLive also expires overdue commands.
            command == null || !command.queue.isLive(command)
        }
        else -> true
    }
}
