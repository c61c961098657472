/*
 * Adds up to ten random unqueued library tracks that share the current track's artist or album to
 * the player.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.State

/** Queues up to ten library tracks by the current song's artist/album. */
private class QueueSimilarSongs(
    private val cur: Track?,
    private val lib: List<Track>,
    private val ctx: Context,
    private val st: State<MusicEngine.State>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no track is playing or no player exists.
        val c = cur ?: return
        val player = MusicEngine.playerOrNull() ?: return
        val inQueue = st.value.queue.map { it.uri }.toSet()
        // The non-blank check keeps tracks with an empty album from all matching each other.
        val similar = lib.filter { it.uri !in inQueue &&
            (it.artist == c.artist || (c.album.isNotBlank() && it.album == c.album)) }
            .shuffled().take(10)
        player.addMediaItems(similar.map { MusicEngine.item(it) })
        toolToast(ctx, "Queued ${similar.size} similar songs")
    }
}
