/*
 * Orders values, cast to LiveTv.Country, by ascending name via compareValues.
 */
package com.norletia.pro.livetv

class LiveTvCountryNameComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues((a as LiveTv.Country).name, (b as LiveTv.Country).name)
}
