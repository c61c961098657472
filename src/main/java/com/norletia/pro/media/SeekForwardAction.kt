/*
 * Seeks 1000 ms forward from the player's current position.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class SeekForwardAction(private val exo: ExoPlayer) : () -> Unit { override fun invoke() { exo.seekTo(exo.currentPosition+1000) } }
