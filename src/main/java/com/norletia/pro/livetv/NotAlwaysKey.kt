package com.norletia.pro.livetv

/** Streams that are not always available sink below always-on ones. */
private object NotAlwaysKey : (LiveTv.Stream) -> Comparable<*> {
    /**
     * Boolean key: false sorts first, so always-on streams lead.
     */
    override fun invoke(it: LiveTv.Stream) = it.notAlways
}
