/*
 * Binds a probe config, auth epoch and network to optional path, server, bridge, ASN, ISP and
 * device details.
 */
package site.callevik.meshguard

data class NativeProbeRouteContext(
    val binding: ProbeConfig,
    val authEpoch: Long,
    val network: NativeProbeNetworkContext,
    val pathType: String?,
    val serverName: String?,
    val pathId: String?,
    val bridgeName: String?,
    val asn: Int?,
    val ispName: String?,
    val deviceId: String?,
)
