/*
 * Sort key that returns streamRank for each stream, using the now value fixed at construction.
 */
package com.norletia.pro.aviantv

private class StreamRankKey(private val now: Long) : (Stream) -> Comparable<*> {
    override fun invoke(it: Stream) = streamRank(now, it)
}
