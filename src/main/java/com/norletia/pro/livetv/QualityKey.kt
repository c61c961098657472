package com.norletia.pro.livetv

/** Sort key: higher quality first, capped at 1080. */
private object QualityKey : (LiveTv.Stream) -> Comparable<*> {
    /**
     * Negated for ascending sorts. A quality of 2160 and one of 1080 both give -1080 and tie.
     */
    override fun invoke(it: LiveTv.Stream) = -minOf(LiveTv.q(it), 1080)
}
