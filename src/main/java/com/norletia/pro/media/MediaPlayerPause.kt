/*
 * Pauses the given ExoPlayer each time this callback is invoked.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class MediaPlayerPause(
    private val exo: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        exo.pause()
    }
}
