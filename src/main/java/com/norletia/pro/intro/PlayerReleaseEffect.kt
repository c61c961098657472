/*
 * Compose dispose result that stops and then releases an optional MediaPlayer; separate try blocks
 * let release still run if stop throws.
 */
package com.norletia.pro.intro

import androidx.compose.runtime.DisposableEffectResult

class PlayerReleaseEffect(private val mp: android.media.MediaPlayer?) : DisposableEffectResult {
      override fun dispose() {
        try { mp?.stop() } catch (_: Throwable) {}
        try { mp?.release() } catch (_: Throwable) {}
      }
    }
