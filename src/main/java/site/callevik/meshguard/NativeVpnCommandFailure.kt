package site.callevik.meshguard

/** Why a command finished with false, where the plugin answers something more specific. */
enum class NativeVpnCommandFailure { SplitTunnelRejected }
