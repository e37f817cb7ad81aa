/*
 * Holds a probe token, auth epoch, path key and optional route.
 */
package site.callevik.meshguard

internal data class NativeProbeExecutionContext(
    val token: String,
    val authEpoch: Long,
    val pathKey: String,
    val route: NativeProbeRouteContext?
)
