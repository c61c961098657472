package com.norletia.pro.livetv

/** Sort key: the stream's rank, given the status lookup. */
private class RankKey(private val checked: (String) -> Char?) : (LiveTv.Stream) -> Comparable<*> {
    /**
     * Delegates to LiveTv.rank with the supplied status lookup.
     */
    override fun invoke(it: LiveTv.Stream) = LiveTv.rank(checked, it)
}
