/*
 * Removes a VideoSizeListener from the player when the effect is disposed, so later size changes
 * stop writing to the Compose state.
 */
package com.norletia.pro.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RemoveVideoSizeListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: VideoSizeListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
