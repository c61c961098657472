/*
 * Pauses, then seeks back the 42 ms step its HUD text calls one frame, clamped at zero.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class FrameBackAction(private val exo: ExoPlayer, private val gestureHud: androidx.compose.runtime.MutableState<String>) : () -> Unit {
    override fun invoke() {
        exo.pause(); exo.seekTo(((exo.currentPosition)-42).coerceAtLeast(0)); gestureHud.value = "◀ 1 frame"
    }
}
