/*
 * Resets the engine to tempo factor 1 and zero pitch shift.
 */
package com.norletia.pro.music

import android.content.Context

internal class ResetTempoLambda(private val ctx: Context) : () -> Unit {
  override fun invoke() {
    MusicEngine.setTempoPitch(ctx, 1f, 0f)
  }
}
