/*
 * Releases the ExoPlayer when the owning DisposableEffect is disposed, freeing the player's
 * resources.
 */
package com.norletia.pro.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
