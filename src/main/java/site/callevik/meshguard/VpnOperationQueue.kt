package site.callevik.meshguard

/** Registry, cancellation, and timeout logic for native VPN completions. */
class VpnOperationQueue {
    // Milliseconds of System.nanoTime, the clock the plugin and the service take deadlines from.
    val clock: () -> Long = { System.nanoTime() / 1_000_000L }
    private val commands = mutableMapOf<Long, NativeVpnCommand>()

    @Synchronized
    fun submit(
        owner: Any?,
        deadlineMillis: Long,
        complete: (Boolean) -> Any?,
    ): NativeVpnCommand? {
        // Expires timed-out commands before the pending limit is checked.
        commands.values.toList().forEach { isLive(it) }
        // deadlineMillis is an absolute deadline on that clock, not a duration; a
        // deadline already passed, or 16 live commands, rejects the request and reports failure
        // through complete(false).
        if (deadlineMillis <= clock() || commands.size >= 16) {
            complete(false)
            return null
        }
        // Ids come from a shared counter, so a command that is removed is never confused with a
        // later one reusing its map slot.
        return NativeVpnCommand(IdGenerator.nextId.getAndIncrement(), deadlineMillis, owner, complete, this)
            .also { commands[it.id] = it }
    }

    @Synchronized
    fun cancelAll() {
        cancelMatching { true }
    }

    private fun cancelMatching(predicate: (NativeVpnCommand) -> Boolean) {
        commands.values.toList().filter(predicate).forEach { finish(it, false) }
    }

    @Synchronized
    fun cancelOwnedBy(plugin: VpnPlugin) {
        cancelMatching { it.owner === plugin }
    }

    @Synchronized
    fun cancelForService(service: MeshGuardVpnService) {
        cancelMatching { it.claimedBy === service }
    }

    @Synchronized
    fun cancel(command: NativeVpnCommand) {
        if (isLive(command)) finish(command, false)
    }

    @Synchronized
    fun claim(id: Long, service: MeshGuardVpnService): NativeVpnCommand? =
        commands[id]?.takeIf(::isLive)?.takeIf { it.claimedBy == null || it.claimedBy === service }
            ?.also { it.claimedBy = service }

    @Synchronized
    fun isLive(command: NativeVpnCommand): Boolean {
        // Identity comparison rejects a stale command object whose id is no longer mapped to it.
        if (commands[command.id] !== command) return false
        // Checking liveness also expires the command, so a timed-out caller sees its completion
        // fire with false here.
        if (clock() >= command.deadlineMillis) finish(command, false)
        return commands[command.id] === command
    }

    @Synchronized
    fun isPending(command: NativeVpnCommand): Boolean =
        isLive(command) && command.claimedBy == null

    @Synchronized
    fun runIfLive(
        command: NativeVpnCommand,
        completeAfterAction: Boolean,
        action: () -> Any?,
    ) {
        // Runs under the queue lock, so the command cannot expire or be cancelled while action
        // runs; if action throws, the command stays registered.
        if (!isLive(command)) throw NativeVpnOperationCancelled()
        action()
        if (completeAfterAction) finish(command, true)
    }

    private fun finish(command: NativeVpnCommand, success: Boolean) {
        // Removing before completing makes completion fire at most once, even when cancel, timeout
        // and success race.
        if (commands.remove(command.id) === command) {
            command.complete(success)
        }
    }

    @Synchronized
    fun findPending(id: Long): NativeVpnCommand? =
        commands[id]?.takeIf(::isPending)
}
