package site.callevik.meshguard

/** Last known lifecycle state for each Android service handle. */
class PendingService(
    val service: Any,
    val onStop: () -> Unit,
) {
    var stopped = false
    var cancelled = false
    var running = true
}
