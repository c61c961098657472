package com.norletia.pro.livetv

import kotlin.comparisons.compareValues

/** Orders entries by value, largest first. */
private class SortDeadByValueDesc<T> : Comparator<Map.Entry<String, Long>> {
    /**
     * Arguments are swapped, so larger values come first.
     */
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>) =
        compareValues(b.value, a.value)
}
