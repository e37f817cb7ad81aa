package site.callevik.meshguard

/** Tracks the activation generation currently represented by the service. */
class GenerationGuard {
    var generation = 0L
    var command = 0L
    var open = false
    var closed = false

    fun requireValid(token: NativeVpnOperation) {
        // Not synchronized itself, but isCurrent takes the lock.
        if (!isCurrent(token)) throw NativeVpnOperationCancelled()
    }

    @Synchronized
    fun currentToken(): NativeVpnOperation? =
        if (open && !closed) NativeVpnOperation(generation, command, null) else null

    @Synchronized
    fun isCurrent(token: NativeVpnOperation): Boolean =
        matchesGeneration(token) && token.command?.let { it.registry.isLive(it) } ?: true

    @Synchronized
    fun matchesCommand(token: NativeVpnOperation): Boolean =
        matchesGeneration(token) && token.token == command

    @Synchronized
    fun matchesGeneration(token: NativeVpnOperation): Boolean =
        open && !closed && token.generation == generation
}
