/*
 * Removes one playlist entry by position, saves the playlist, and reloads the list.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

private class RemovePlaylistEntry(
    private val ctx: Context,
    private val p: Playlist,
    private val i: Int,
    private val playlists: MutableState<List<Playlist>>,
) : () -> Unit {
    override fun invoke() {
        // Only index i is dropped, so repeats of that track stay; an out-of-range i removes
        // nothing.
        Playlists.upsert(ctx, p.copy(entries = p.entries.filterIndexed { j, _ -> j != i }))
        playlists.value = Playlists.all(ctx)
    }
}
