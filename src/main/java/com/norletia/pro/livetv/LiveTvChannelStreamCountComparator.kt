/*
 * Orders channels by stream count, descending, because o2 is compared before o1.
 */
package com.norletia.pro.livetv

class LiveTvChannelStreamCountComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        return compareValues((o2 as LiveTv.Channel).streams.size, (o1 as LiveTv.Channel).streams.size)
    }
}
