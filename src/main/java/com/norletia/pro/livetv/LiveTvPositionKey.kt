/*
 * Orders channels by their position in pos; ids missing from pos sort last as Int.MAX_VALUE.
 */
package com.norletia.pro.livetv

class LiveTvPositionKey(val pos: Map<String, Int>) : (LiveTv.Channel) -> kotlin.Comparable<*> {
    override fun invoke(it: LiveTv.Channel) = pos[it.id] ?: Int.MAX_VALUE
}
