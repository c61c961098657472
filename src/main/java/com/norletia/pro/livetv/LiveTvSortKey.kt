/*
 * Key selector that returns each channel's sortKey unchanged as its comparable value.
 */
package com.norletia.pro.livetv

object LiveTvSortKey : (LiveTv.Channel) -> kotlin.Comparable<*> {
    override fun invoke(it: LiveTv.Channel) = it.sortKey
}
