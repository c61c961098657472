/*
 * Forwards a float slider value to MusicEngine.setCrossfade, truncated toward zero with toInt.
 */
package com.norletia.pro.music

import android.content.Context

internal class CrossfadeLambda(private val ctx: Context) : (Float) -> Unit {
  override fun invoke(v: Float) {
    MusicEngine.setCrossfade(ctx, v.toInt())
  }
}
