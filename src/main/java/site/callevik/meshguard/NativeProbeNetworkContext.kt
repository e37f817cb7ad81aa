/*
 * Describes a network by optional identity and a type string.
 */
package site.callevik.meshguard

data class NativeProbeNetworkContext(
    val identity: String?,
    val type: String,
)
