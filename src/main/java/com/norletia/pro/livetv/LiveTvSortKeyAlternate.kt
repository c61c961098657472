/*
 * Same key selector as LiveTvSortKey: yields the channel's sortKey as the comparable.
 */
package com.norletia.pro.livetv

object LiveTvSortKeyAlternate : (LiveTv.Channel) -> kotlin.Comparable<*> {
    override fun invoke(it: LiveTv.Channel) = it.sortKey
}
