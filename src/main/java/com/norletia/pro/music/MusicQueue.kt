package com.norletia.pro.music

import kotlin.collections.ArrayDeque

/**
 * Already-played history of tracks, kept in memory only.
 *
 * Bounded to [MAX] items, newest-last, de-duplicated back-to-back.
 */
object MusicQueue {

    data class Item(val title: String, val artist: String, val page: String)

    const val MAX = 100
    private val played = ArrayDeque<Item>()   // newest last

    /** Record a reported track. Blank titles are ignored, and consecutive duplicates
     *  (same title+page) are ignored. */
    @Synchronized
    fun onTrack(title: String, artist: String, page: String) {
        if (title.isBlank()) return
        val item = Item(title, artist, page)
        val last = played.lastOrNull()
        // Only back-to-back repeats are dropped, and artist is not compared. A, B, A keeps all
        // three tracks.
        if (last != null && last.title == title && last.page == page) return
        played.addLast(item)
        // Evicts the oldest items, so size never exceeds MAX after a call.
        while (played.size > MAX) played.removeFirst()
    }

    /** Oldest-first snapshot of the played history. */
    @Synchronized
    fun history(): List<Item> = played.toList()

    /** The track currently playing (most recent), or null if nothing has played yet. */
    @Synchronized
    fun current(): Item? = played.lastOrNull()

    /** The track played immediately before the current one, or null. */
    @Synchronized
    fun previous(): Item? = if (played.size >= 2) played[played.size - 2] else null

    @Synchronized
    fun clear() = played.clear()
}
