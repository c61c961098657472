/*
 * Releases the ExoPlayer when the owning Compose effect leaves composition, so the player cannot
 * be used after that.
 */
package com.norletia.pro.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ReleasePlayerOnDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
