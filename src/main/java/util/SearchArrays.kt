/*
 * Shared empty arrays, plus binary searches over the first size entries of ascending int or long
 * arrays.
 */
package util

internal val EMPTY_INTS = IntArray(0)

internal val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

/**
 * Binary search returning the found index or the inverted insertion point.
 */
internal fun binarySearchInts(size: Int, value: Int, array: IntArray): Int {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
        // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
        val mid = (lo + hi) ushr 1
        val cur = array[mid]
        when {
            cur < value -> lo = mid + 1
            cur > value -> hi = mid - 1
            else -> return mid
        }
    }
    // A miss gives -(insertion point + 1); for example, 5 in [1, 3, 7] ends with lo 2 and returns
    // -3.
    return lo.inv()
}

internal fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        val cur = array[mid]
        when {
            cur < value -> lo = mid + 1
            cur > value -> hi = mid - 1
            else -> return mid
        }
    }
    return lo.inv()
}
