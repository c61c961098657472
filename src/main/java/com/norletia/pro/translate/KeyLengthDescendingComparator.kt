/*
 * Sorts map entries by key length, longest first; equal lengths compare as zero.
 */
package com.norletia.pro.translate

class KeyLengthDescendingComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int {
        // Swapped operands reverse the order: o1 key "abc" against o2 key "a" gives
        // 1.compareTo(3), which is -1.
        return o2.key.length.compareTo(o1.key.length)
    }
}
