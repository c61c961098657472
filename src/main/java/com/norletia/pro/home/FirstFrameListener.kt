/*
 * Sets the given Compose state to true once the player renders its first video frame.
 */
package com.norletia.pro.home

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class FirstFrameListener(
    private val shown: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        shown.value = true
    }
}
