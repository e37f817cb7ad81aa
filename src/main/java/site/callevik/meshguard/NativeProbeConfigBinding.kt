/*
 * Holds an epoch, a fingerprint and a numeric auth epoch as one value with data-class equality.
 */
package site.callevik.meshguard

data class NativeProbeConfigBinding(
    val epoch: String,
    val fingerprint: String,
    val authEpoch: Long,
)
