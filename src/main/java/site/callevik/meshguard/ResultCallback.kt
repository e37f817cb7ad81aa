package site.callevik.meshguard

/** Receives the outcome of a platform route probe. */
fun interface ResultCallback {
    /**
     * Carries only pass or fail; no latency goes through it.
     */
    fun onResult(passed: Boolean)
}
