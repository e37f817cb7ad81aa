/*
 * Orders map entries case-insensitively by their "appName" string, comparing lowercased copies; a
 * non-map item or a missing or non-string name throws.
 */
package site.callevik.meshguard

class AppNameComparator : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        @Suppress("UNCHECKED_CAST")
        val left = (first as Map<String, Any?>)["appName"] as String
        @Suppress("UNCHECKED_CAST")
        val right = (second as Map<String, Any?>)["appName"] as String
        return left.lowercase().compareTo(right.lowercase())
    }
}
