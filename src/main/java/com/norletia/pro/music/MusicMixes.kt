/*
 * Builds four automatic playlists from a track list plus per-URI play counts, favourite URIs and
 * last-played times. The mix function sends each Mix value to its builder, which filters, sorts
 * and keeps at most 50 tracks; favourites has no cap.
 */
package com.norletia.pro.music

object MusicMixes {

    enum class Mix(val title: String) {
        MOST_PLAYED("Most played"),
        RECENTLY_ADDED("Recently added"),
        FAVOURITES("Favourites"),
        FORGOTTEN("Not played lately")
    }

    private const val MAX = 50

    /**
     * Tracks with no count or a zero count are dropped, and equal counts are ordered by title,
     * ignoring case.
     */
    fun mostPlayed(tracks: List<Track>, counts: Map<String, Int>, n: Int = MAX): List<Track> =
        tracks.filter { (counts[it.uri] ?: 0) > 0 }
            .sortedWith(compareByDescending<Track> { counts[it.uri] ?: 0 }.thenBy { it.title.lowercase() })
            .take(n)

    fun recentlyAdded(tracks: List<Track>, n: Int = MAX): List<Track> {
        // If no track has a positive dateAdded, the library order is kept instead of sorting.
        val withDate = tracks.any { it.dateAdded > 0 }
        return if (withDate) tracks.sortedByDescending { it.dateAdded }.take(n) else tracks.take(n)
    }

    fun favourites(tracks: List<Track>, favs: Set<String>): List<Track> =
        tracks.filter { it.uri in favs }

    fun forgotten(tracks: List<Track>, last: Map<String, Long>, now: Long, days: Int = 30, n: Int = MAX): List<Track> {
        // 86,400,000 is milliseconds per day, so the default 30 days puts the cutoff 2,592,000,000
        // ms before now. Tracks with no last-played entry are excluded, and the oldest plays come
        // first.
        val cutoff = now - days.toLong() * 86_400_000L
        return tracks.filter { last[it.uri]?.let { v -> v < cutoff } == true }
            .sortedBy { last[it.uri] ?: 0L }
            .take(n)
    }

    fun mix(
        m: Mix, tracks: List<Track>, counts: Map<String, Int>, favs: Set<String>,
        last: Map<String, Long>, now: Long,
    ): List<Track> = when (m) {
        Mix.MOST_PLAYED -> mostPlayed(tracks, counts)
        Mix.RECENTLY_ADDED -> recentlyAdded(tracks)
        Mix.FAVOURITES -> favourites(tracks, favs)
        Mix.FORGOTTEN -> forgotten(tracks, last, now)
    }
}
