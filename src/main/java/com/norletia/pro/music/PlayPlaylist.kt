/*
 * Plays a playlist from its first entry, passing the library track list along.
 */
package com.norletia.pro.music

import android.content.Context

private class PlayPlaylist(
    private val ctx: Context,
    private val p: Playlist,
    private val lib: List<Track>,
) : () -> Unit {
    override fun invoke() { Playlists.play(ctx, p, lib, 0) }
}
