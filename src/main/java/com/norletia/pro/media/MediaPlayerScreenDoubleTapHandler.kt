/*
 * Handles double taps on the player surface by splitting its width into three zones: the outer
 * thirds seek back or forward, and the middle rotates and toggles the aspect. Nothing happens
 * while the locked flag is set, and each action writes a message to the shared gesture HUD.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class MediaPlayerScreenDoubleTapHandler(
    private val scope: PointerInputScope,
    private val exo: ExoPlayer,
    private val onRotate: () -> Unit,
    private val locked: MutableState<Boolean>,
    private val gestureHud: MutableState<String>,
    private val aspect: MutableState<PlayerMath.Aspect>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!locked.value) {
            val w = scope.size.width.toFloat()
            // With a width of 1000, x below 300 seeks back and x above 700 seeks forward; anything
            // between calls onRotate and toggles FIT with ZOOM, where any other aspect becomes
            // FIT; the HUD text reads the aspect after that assignment.
            when {
                offset.x < w * 0.30f -> { exo.seekTo(PlayerMath.doubleTapTarget(exo.currentPosition, false, exo.duration)); gestureHud.value = "« −10s" }
                offset.x > w * 0.70f -> { exo.seekTo(PlayerMath.doubleTapTarget(exo.currentPosition, true, exo.duration)); gestureHud.value = "» +10s" }
                else -> { onRotate(); aspect.value = if (aspect.value == PlayerMath.Aspect.FIT) PlayerMath.Aspect.ZOOM else PlayerMath.Aspect.FIT; gestureHud.value = if (aspect.value == PlayerMath.Aspect.ZOOM) "Fullscreen" else "Fit screen" }
            }
        }
    }
}
