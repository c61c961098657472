package com.norletia.pro.music

import android.content.Context

/**
 * Runs onClose first, then starts MusicActivity with autoPlay set to true.
 */
private class WebMusicOpenAction(private val onClose: () -> Unit, private val ctx: Context) : () -> Unit {
    override fun invoke() { onClose(); MusicActivity.start(ctx, autoPlay = true) }
}
