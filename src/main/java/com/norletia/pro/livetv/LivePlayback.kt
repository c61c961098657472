package com.norletia.pro.livetv

/** Holds the current live channel's ordered stream list so the player can move to the next stream on
 *  failure. null means no list is held for the URL being played. */
object LivePlayback {

    class Session(val title: String, val streams: List<LiveTv.Stream>) {
        @Volatile var idx: Int = 0

        /**
         * null once idx has passed the last stream.
         */
        val current: LiveTv.Stream?
            get() = streams.getOrNull(idx)

        /** Marks the current stream dead and advances. Returns the new current stream, or null when
         *  exhausted. */
        fun next(): LiveTv.Stream? {
            // The failed stream is marked before idx moves past it.
            current?.let { LiveTv.markDead(it.url) }
            idx++
            return current
        }
    }

    @Volatile var current: Session? = null

    /** @return the live session whose first stream is [url], or null when there is none. */
    fun forUrl(url: String): Session? {
        val c = current ?: return null
        val cur = c.streams.getOrNull(0) ?: return null
        // Only the first stream's URL matches, so lookups use the original URL even after next()
        // has advanced.
        return if (cur.url == url) c else null
    }
}
