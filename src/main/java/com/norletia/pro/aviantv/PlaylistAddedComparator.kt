package com.norletia.pro.aviantv

import kotlin.comparisons.compareValues

/**
 * Orders playlists by added ascending, so the smallest added value comes first.
 */
private class PlaylistAddedComparator : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist) = compareValues(a.added, b.added)
}
