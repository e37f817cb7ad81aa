/*
 * Decides whether a captured NativeVpnOperation still belongs to the current activation by
 * comparing it with the generation, last token and open/closed flags. isCurrent also asks the
 * operation's command queue whether the command is still live.
 */
package site.callevik.meshguard

/** Tracks the activation generation currently represented by the service. */
class GenerationGuard {
    var generation = 0L
    var lastToken = 0L
    var open = false
    var closed = false

    fun requireValid(operation: NativeVpnOperation) {
        // Callers that abort by exception get NativeVpnOperationCancelled for any stale operation.
        if (!isCurrent(operation)) throw NativeVpnOperationCancelled()
    }

    @Synchronized
    fun currentToken(): NativeVpnOperation? =
        if (open && !closed) NativeVpnOperation(generation, lastToken, null) else null

    @Synchronized
    fun isCurrent(operation: NativeVpnOperation): Boolean =
        matchesGeneration(operation) && operation.command?.let { it.queue.isLive(it) } ?: true

    @Synchronized
    fun matchesCommand(operation: NativeVpnOperation): Boolean =
        matchesGeneration(operation) && operation.token == lastToken

    @Synchronized
    fun matchesGeneration(operation: NativeVpnOperation): Boolean =
        open && !closed && operation.generation == generation
}
