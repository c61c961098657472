/*
 * Orders values, cast to LiveTv.Channel, by ascending sortKey via compareValues.
 */
package com.norletia.pro.livetv

class LiveTvChannelSortKeyComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        return compareValues((o1 as LiveTv.Channel).sortKey, (o2 as LiveTv.Channel).sortKey)
    }
}
