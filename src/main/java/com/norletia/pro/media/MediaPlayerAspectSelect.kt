/*
 * Applies a chosen aspect option: it stores the option, resets pinch zoom so the old zoom does not
 * carry over, closes the menu, and shows the label in the gesture HUD.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class MediaPlayerAspectSelect(
    private val option: PlayerMath.Aspect,
    private val aspect: MutableState<PlayerMath.Aspect>,
    private val zoom: MutableState<PinchZoom.State>,
    private val showAspectMenu: MutableState<Boolean>,
    private val gestureHud: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        aspect.value = option; zoom.value = PinchZoom.reset(); showAspectMenu.value = false
        gestureHud.value = option.label
    }
}
