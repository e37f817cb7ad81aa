/*
 * Fits several actions into one two-argument function type, picked by kind. Kinds 0, 1 and 2 pass
 * the captured editor to VpnPlugin's string, int or long writer. Any other kind searches a
 * character sequence for the first of the captured characters.
 */
package site.callevik.meshguard

import android.content.SharedPreferences

internal class DispatchFunction(
    private val kind: Int,
    private val captured: Any
) : (Any?, Any?) -> Any? {
    override fun invoke(x: Any?, y: Any?): Any? =
        when (kind) {
            0 -> VpnPlugin.putString(captured as SharedPreferences.Editor, x as String, y as String?)
            1 -> VpnPlugin.putInt(captured as SharedPreferences.Editor, x as String, y as Int)
            2 -> VpnPlugin.putLong(captured as SharedPreferences.Editor, x as String, y as Long)
            else -> {
                val cs = captured as CharArray
                val seq = x as CharSequence
                val start = y as Int
                var result = -1
                // With one character and a String, the library indexOf is used; otherwise a linear
                // scan from max(start, 0) compares case-sensitively.
                if (cs.size == 1 && seq is String) {
                    val ch = cs.single()
                    result = seq.indexOf(ch, start)
                } else {
                    var index = if (start < 0) 0 else start
                    val last = seq.lastIndex
                    while (index <= last) {
                        val item = seq[index]
                        if (cs.any { ch -> ch.equals(item, false) }) {
                            result = index
                            break
                        }
                        index++
                    }
                }
                // A match becomes (index, 1); for example, chars ['b'] in "abc" from 0 give (1,
                // 1), and no match gives null.
                if (result < 0) null else result to 1
            }
        }
}
