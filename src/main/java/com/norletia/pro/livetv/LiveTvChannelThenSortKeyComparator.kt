/*
 * Applies the given comparator first, and only when it returns zero breaks the tie by ascending
 * channel sortKey.
 */
package com.norletia.pro.livetv

class LiveTvChannelThenSortKeyComparator<T>(val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T?, b: T?) = thisThenBy.compare(a, b).let { result ->
        if (result == 0) compareValues((a as LiveTv.Channel).sortKey, (b as LiveTv.Channel).sortKey) else result
    }
}
