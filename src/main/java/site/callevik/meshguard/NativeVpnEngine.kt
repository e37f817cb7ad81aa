package site.callevik.meshguard

/** The native engines a service instance starts and must stop. */
enum class NativeVpnEngine { Xray, Tun2Socks, Awg }
