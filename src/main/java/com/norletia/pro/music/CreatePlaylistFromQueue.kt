/*
 * Saves every track in the play queue as a new playlist, keeping only URI and title, then reloads
 * the list and clears the name draft.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Saves the whole play queue as a named playlist. */
private class CreatePlaylistFromQueue(
    private val ctx: Context,
    private val newName: MutableState<String>,
    private val playlists: MutableState<List<Playlist>>,
    private val st: State<MusicEngine.State>,
) : () -> Unit {
    override fun invoke() {
        // A blank draft falls back to a numbered name: with 3 playlists loaded it becomes
        // "Playlist 4".
        val name = newName.value.trim().ifBlank { "Playlist ${playlists.value.size + 1}" }
        val entries = st.value.queue.map { PlEntry(it.uri, it.title) }
        Playlists.upsert(ctx, Playlist(name, entries))
        playlists.value = Playlists.all(ctx)
        newName.value = ""
        toolToast(ctx, "Created \"$name\" from the current queue (${entries.size})")
    }
}
