package com.norletia.pro.aviantv

import kotlin.comparisons.compareValues

/**
 * Sorts string-to-Long map entries largest value first, by swapping the arguments to
 * compareValues.
 */
private class LongEntryByValueDescending : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) = compareValues(b.value, a.value)
}
