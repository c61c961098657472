/*
 * Compares two values as LiveTv.Named by name, ascending, matching LiveTvNamedNameComparator.
 */
package com.norletia.pro.livetv

class LiveTvNamedNameComparatorAlt<T> : Comparator<T> {
    override fun compare(a: T?, b: T?) = compareValues((a as LiveTv.Named).name, (b as LiveTv.Named).name)
}
