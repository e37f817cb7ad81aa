package site.callevik.meshguard

/** The commands one service instance admitted, keyed by their operation token. */
class NativeCommandQueue(val service: MeshGuardVpnService) {
    /**
     * Keeps admission order.
     */
    val commands = LinkedHashMap<Long, NativeCommandEntry>()

    /**
     * Compares by identity, so another command object never matches, even with the same id.
     */
    @Synchronized
    fun containsCommand(command: NativeVpnCommand): Boolean =
        commands.values.any { it.request.operation.command === command }
}
