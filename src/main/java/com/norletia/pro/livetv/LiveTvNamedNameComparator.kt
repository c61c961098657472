/*
 * Orders values, cast to LiveTv.Named, by ascending name via compareValues.
 */
package com.norletia.pro.livetv

class LiveTvNamedNameComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues((a as LiveTv.Named).name, (b as LiveTv.Named).name)
}
