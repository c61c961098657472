/*
 * Callback that plays the captured list as a queue starting at position i, passed to
 * MusicEngine.playQueue unchanged.
 */
package com.norletia.pro.music

import android.content.Context

internal class PlayFromQueue(
    private val ctx: Context,
    private val list: List<Track>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        MusicEngine.playQueue(ctx, list, i)
    }
}
