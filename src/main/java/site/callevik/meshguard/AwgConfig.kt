/*
 * Wraps a config text as a VpnAction whose string form carries the Awg label.
 */
package site.callevik.meshguard

data class AwgConfig(val config: String) : VpnAction() {
    override fun toString(): String = "Awg(config=$config)"
}
