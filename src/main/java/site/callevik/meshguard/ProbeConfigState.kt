package site.callevik.meshguard

/** The service's current probe binding; writers hold this object's lock. */
class ProbeConfigState {
    var value: ProbeConfig? = null

    /**
     * Reads take the same lock as writers, so they see the latest value.
     */
    @Synchronized
    fun current(): ProbeConfig? = value
}
