/*
 * Seeks one second back, clamped so the position stays at zero or above.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class SeekBackAction(private val exo: ExoPlayer) : () -> Unit { override fun invoke() { exo.seekTo((exo.currentPosition-1000).coerceAtLeast(0)) } }
