/*
 * Keeps services not yet fully stopped and commands deferred by id, with every method locked on
 * the instance. removeDead drops commands no longer pending and services both stopped and
 * cancelled. Deferred commands are replayed in insertion order only once no service remains.
 */
package site.callevik.meshguard

/** Services waiting to stop, and commands deferred until none remain. */
class ServiceRegistry {
    val services = ArrayList<PendingService>()
    val pending = LinkedHashMap<Long, DeferredCommand>()

    @Synchronized
    fun closeAll() {
        pending.values.toList().forEach { it.command.release() }
        pending.clear()
    }

    @Synchronized
    fun replayDeferredIfIdle() {
        removeDead()
        if (services.isEmpty()) {
            val deferredCommands = pending.values.toList()
            // The map is cleared before replaying, so any entry a replay adds is kept rather than
            // wiped.
            pending.clear()
            deferredCommands.forEach { deferred ->
                if (deferred.command.queue.isPending(deferred.command)) {
                    deferred.replay()
                }
            }
        }
    }

    @Synchronized
    fun removeDead() {
        pending.entries.removeAll { !it.value.command.queue.isPending(it.value.command) }
        services.removeAll { it.stopped && it.cancelled }
    }

    @Synchronized
    fun register(service: MeshGuardVpnService, onStop: () -> Unit): Boolean {
        // Registration is by identity; a second register of the same service returns false and
        // adds nothing.
        if (services.any { it.service === service }) return false
        services.add(PendingService(service, onStop))
        return true
    }
}
