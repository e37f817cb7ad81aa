/*
 * Names a probe host and path, with an expected byte that may be null.
 */
package site.callevik.meshguard

data class ProbeOrigin(
    val host: String,
    val path: String,
    val expectedByte: Int?,
) {
    override fun toString(): String = "Origin(host=$host, path=$path, expectedByte=$expectedByte)"
}
