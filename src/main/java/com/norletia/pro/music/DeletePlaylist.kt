/*
 * Deletes a playlist by its name, then reloads the list from storage so the shown state matches
 * what was saved.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

private class DeletePlaylist(
    private val ctx: Context,
    private val p: Playlist,
    private val playlists: MutableState<List<Playlist>>,
) : () -> Unit {
    override fun invoke() { Playlists.delete(ctx, p.name); playlists.value = Playlists.all(ctx) }
}
