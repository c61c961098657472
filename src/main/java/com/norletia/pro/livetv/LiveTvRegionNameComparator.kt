/*
 * Orders values, cast to LiveTv.Region, by ascending name via compareValues.
 */
package com.norletia.pro.livetv

class LiveTvRegionNameComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues((a as LiveTv.Region).name, (b as LiveTv.Region).name)
}
