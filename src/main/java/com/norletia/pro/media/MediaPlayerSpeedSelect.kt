/*
 * Selects speed sp by updating both the shared speed state and the ExoPlayer, so the menu's check
 * mark matches playback. It then closes the speed menu and shows the new speed in the HUD.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class MediaPlayerSpeedSelect(
    private val sp: Float,
    private val exo: ExoPlayer,
    private val speed: MutableFloatState,
    private val showSpeedMenu: MutableState<Boolean>,
    private val gestureHud: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        speed.floatValue = sp; exo.setPlaybackSpeed(sp); showSpeedMenu.value = false
        gestureHud.value = "Speed ${sp}×"
    }
}
