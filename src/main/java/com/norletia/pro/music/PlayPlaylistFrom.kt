/*
 * Plays a playlist starting at entry index i rather than at the first entry.
 */
package com.norletia.pro.music

import android.content.Context

private class PlayPlaylistFrom(
    private val ctx: Context,
    private val p: Playlist,
    private val lib: List<Track>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() { Playlists.play(ctx, p, lib, i) }
}
