/*
 * Pauses, then seeks forward the 42 ms step its HUD text labels one frame.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class FrameForwardAction(private val exo: ExoPlayer, private val gestureHud: androidx.compose.runtime.MutableState<String>) : () -> Unit {
    override fun invoke() {
        exo.pause(); exo.seekTo((exo.currentPosition)+42); gestureHud.value = "1 frame ▶"
    }
}
