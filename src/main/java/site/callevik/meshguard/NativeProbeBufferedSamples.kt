/*
 * Bundles one route context with the mutable list of samples buffered for it.
 */
package site.callevik.meshguard

data class NativeProbeBufferedSamples(
    val context: NativeProbeRouteContext,
    val samples: ArrayList<NativeProbeSample>,
)
