/*
 * Orders map entries by their Int value from largest to smallest, and equal values tie.
 */
package com.norletia.pro.ui.components

import kotlin.comparisons.compareValues

private class ValueDescendingComparator<T> : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>) =
        compareValues(b.value, a.value)
}
