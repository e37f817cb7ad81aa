/*
 * Pairs a probe config binding with a metadata transfer that may be null.
 */
package site.callevik.meshguard

data class PreparedProbeConfig(
    val binding: ProbeConfigBinding,
    val transfer: NativeProbeMetadataTransfer?,
)
