package com.norletia.pro.music

import android.content.Context

/** Pick 15 random tracks and queue them at the end. */
class QueueRandomSongs(
    private val lib: List<Track>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val p = MusicEngine.playerOrNull() ?: return
        // A library of under 15 tracks queues every track once, in shuffled order.
        val pick = lib.shuffled().take(15)
        p.addMediaItems(pick.map { MusicEngine.item(it) })
        toolToast(ctx, "Queued 15 random songs")
    }
}
