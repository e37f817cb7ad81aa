/*
 * Bundles probe config, auth epoch, network context and optional metadata.
 */
package site.callevik.meshguard

data class NativeProbeMetadataTransfer(
    val binding: ProbeConfig,
    val authEpoch: Long,
    val network: NativeProbeNetworkContext,
    val metadata: Map<*, *>?,
)
