/*
 * Holds one service reference; reads, identity checks and the reader passed to locked all run
 * under this object's monitor.
 */
package site.callevik.meshguard

class ServiceOwner {
    var service: MeshGuardVpnService? = null

    @Synchronized
    fun current(): MeshGuardVpnService? = service

    @Synchronized
    fun <T> locked(reader: () -> T): T =
        reader()

    @Synchronized
    fun isOwner(owner: MeshGuardVpnService): Boolean = service === owner

}
