/*
 * No-argument callback that commits a pending seek preview to the ExoPlayer only when the drag
 * mode is SEEK and the preview is 0 ms or more.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SeekOnDragEnd(
    private val exo: ExoPlayer,
    private val dragMode: MutableState<DragMode>,
    private val seekPreviewMs: MutableLongState,
    private val accumDx: MutableFloatState,
    private val accumDy: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        if (dragMode.value == DragMode.SEEK && seekPreviewMs.longValue >= 0L) {
            exo.seekTo(seekPreviewMs.longValue)
        }
        // Cleanup runs whether or not a seek happened, so every drag ends idle with zero deltas.
        dragMode.value = DragMode.NONE
        seekPreviewMs.longValue = -1L
        accumDx.floatValue = 0f
        accumDy.floatValue = 0f
    }
}
