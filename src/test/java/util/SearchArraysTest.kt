/*
 * Tests two binary searches with different argument orders (ints take size, key, array; longs take
 * array, size, key). A miss gives -(insertion point)-1, so 4 in [1,3,5] gives -3.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchArraysTest {
    @Test fun foundIndex() {
        assertEquals(2, binarySearchInts(4, 5, intArrayOf(1, 3, 5, 7)))
        assertEquals(1, binarySearchLongs(longArrayOf(10, 20, 30), 3, 20))
    }

    @Test fun invertedInsertionPoint() {
        assertEquals(-1, binarySearchInts(3, 0, intArrayOf(1, 3, 5)))
        assertEquals(-3, binarySearchInts(3, 4, intArrayOf(1, 3, 5)))
        assertEquals(-4, binarySearchLongs(longArrayOf(10, 20, 30), 3, 99))
        // Only the first size elements are searched.
        assertEquals(-3, binarySearchLongs(longArrayOf(10, 20, 30), 2, 25))
    }
}
