package site.callevik.meshguard

/** Why a service instance retires. */
enum class NativeVpnStopReason {
    ServiceDestroyed,
    PermissionRevoked,
    ExplicitStop,
    FrameworkUnbound,
    /**
     * A new reason leaves restore on unless it is added to disablesRestore.
     */
    CommandFailed;

    /**
     * A stop the user asked for, or a revoked permission, turns the restore at restart and boot off;
     * a destroyed, unbound or failed instance leaves it on.
     */
    fun disablesRestore(): Boolean = this == ExplicitStop || this == PermissionRevoked
}
