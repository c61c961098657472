/*
 * Closes the overflow menu, then hands the current player view, title and playback position to
 * PlayerShots.capture, with GestureHudAction writing its messages into the gesture HUD state.
 */
package com.norletia.pro.media

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class CaptureShotAction(
    private val context: Context,
    private val exo: ExoPlayer,
    private val showMore: MutableState<Boolean>,
    private val playerViewRef: MutableState<PlayerView?>,
    private val currentTitle: MutableState<String>,
    private val gestureHud: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The menu flag is cleared before the capture call, so it is cleared even if capture
        // throws; the view reference may be null and is passed unchanged.
        showMore.value = false
        PlayerShots.capture(
            context,
            playerViewRef.value,
            currentTitle.value,
            exo.currentPosition,
            GestureHudAction(gestureHud)
        )
    }
}
