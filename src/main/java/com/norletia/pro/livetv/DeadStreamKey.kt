package com.norletia.pro.livetv

/** Sort key: streams marked dead sort after the rest. */
private class DeadStreamKey(private val dead: Map<String, Long>, private val now: Long) :
    (LiveTv.Stream) -> Comparable<*> {
    /**
     * Boolean key: false sorts before true, so dead streams go last.
     */
    override fun invoke(it: LiveTv.Stream) = LiveTv.isDead(dead, now, it)
}
