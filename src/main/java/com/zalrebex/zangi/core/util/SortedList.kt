/*
 * Keeps elements in ascending order when they are added through insertSorted. It appends each
 * element, then swaps it toward the front until it is no smaller than its left neighbour. Elements
 * added with plain add skip this ordering.
 */
package com.zalrebex.zangi.core.util

import java.util.Collections

class SortedList<T> : ArrayList<T>() {

    /**
     * using insertion sort algorithm
     */
    fun insertSorted(obj: T) {
        add(obj)
        // Elements must implement Comparable or the cast throws. Equal elements are not swapped,
        // so a new element lands after them. Example: inserting 2 into [1, 3, 5] swaps it past 5
        // and then 3, giving [1, 2, 3, 5].
        val comparable = obj as Comparable<T>
        var fromIndex = size - 1
        var toIndex = fromIndex - 1
        for (i in fromIndex downTo 1) {
            if (comparable.compareTo(get(toIndex)) < 0) {
                Collections.swap(this, fromIndex, toIndex)
                fromIndex--
                toIndex--
            } else {
                break
            }
        }
    }
}
