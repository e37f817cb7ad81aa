package site.callevik.meshguard

/**
 * Guards reads of the current service with the instance lock so a caller sees one consistent
 * service for the whole reader.
 */
internal class ServiceOwner {
    internal var service: MeshGuardVpnService? = null

    @Synchronized
    internal fun getService(): MeshGuardVpnService? = service

    /**
     * The reader runs under the lock, so it must not block for long or wait on another thread that
     * needs this lock.
     */
    @Synchronized
    internal fun <T> readWith(reader: () -> T): T =
        reader()

    @Synchronized
    internal fun isOwner(owner: MeshGuardVpnService): Boolean = service === owner

}
