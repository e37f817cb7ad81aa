package site.callevik.meshguard

/** Outcomes of the restore at boot. */
object NativeBootVpnAdmission {
    /**
     * One outcome per restore attempt; only StartRequested names a start.
     */
    enum class Result { Disabled, MissingConfig, ConsentRequired, StartRequested }
}
