/*
 * Appends the current track to the last playlist in the loaded list, saves it, and reloads the
 * list from storage.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

/** Appends the currently playing track to the last playlist. */
private class AddCurrentTrackToLastPlaylist(
    private val ctx: Context,
    private val cur: Track,
    private val playlists: MutableState<List<Playlist>>,
) : () -> Unit {
    override fun invoke() {
        val pl = playlists.value.lastOrNull()
        // With no playlists there is nothing to append to, so only a hint is shown.
        if (pl == null) { toolToast(ctx, "Create a playlist first") }
        else {
            Playlists.upsert(ctx, pl.copy(entries = pl.entries + PlEntry(cur.uri, cur.title)))
            playlists.value = Playlists.all(ctx)
            toolToast(ctx, "Added to ${pl.name}")
        }
    }
}
