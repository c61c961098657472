/*
 * Sorts string-to-count entries so the largest count comes first; keys are never compared, so
 * equal counts tie at 0.
 */
package com.norletia.pro.downloads

/** Orders map entries by descending count. */
class DescendingCountComparator<T> : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>) =
        kotlin.comparisons.compareValues(b.value, a.value)
}
