/*
 * Flips the loop state, sets the player's repeat mode to match, puts a short status message in the
 * gesture HUD and closes the menu.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ToggleLoopAction(
    private val exo: ExoPlayer,
    private val loop: MutableState<Boolean>,
    private val gestureHud: MutableState<String>,
    private val showMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loop.value = !loop.value
        // The repeat mode comes from the state just flipped, so true gives REPEAT_MODE_ONE,
        // repeating the current item, and false turns repeat off.
        exo.repeatMode = if (loop.value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        gestureHud.value = if (loop.value) "Loop on" else "Loop off"
        showMore.value = false
    }
}
