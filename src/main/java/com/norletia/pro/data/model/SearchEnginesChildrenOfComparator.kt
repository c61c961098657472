/*
 * Orders engines alphabetically by lowercased name, so names that differ only in case compare
 * equal.
 */
package com.norletia.pro.data.model

class SearchEnginesChildrenOfComparator<T> : Comparator<SearchEngine> {
    override fun compare(o1: SearchEngine, o2: SearchEngine): Int {
        val a = o1.name.lowercase()
        val b = o2.name.lowercase()
        return compareValues(a, b)
    }
}
