package site.callevik.meshguard

/**
 * Holds samples collected for one route context.
 */
internal data class NativeProbeBufferedSamples(
    val context: NativeProbeRouteContext,
    val samples: ArrayList<NativeProbeSample>,
)
