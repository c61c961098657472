/*
 * Sends a tempo slider value to the engine, keeping the saved semitone pitch unchanged.
 */
package com.norletia.pro.music

import android.content.Context

internal class TempoSliderLambda(private val ctx: Context, private val d: MusicDj.Saved) : (Float) -> Unit {
  override fun invoke(v: Float) {
    MusicEngine.setTempoPitch(ctx, v, d.semis)
  }
}
