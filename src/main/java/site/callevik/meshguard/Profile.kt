package site.callevik.meshguard

/** Parsed AmneziaWG profile. */
data class Profile(
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int,
    val allowedIps: List<String>,
    val endpointHost: String,
    val uapi: String,
)
