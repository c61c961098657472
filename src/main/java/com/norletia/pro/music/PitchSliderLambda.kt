/*
 * Sends a pitch slider value to the engine while keeping the saved tempo unchanged.
 */
package com.norletia.pro.music

import android.content.Context

internal class PitchSliderLambda(private val ctx: Context, private val d: MusicDj.Saved) : (Float) -> Unit {
  /**
   * For example, 1.3 gives round(2.6) = 3, then 3 / 2f = 1.5.
   */
  override fun invoke(v: Float) {
    // Pitch snaps to half-semitone steps
    MusicEngine.setTempoPitch(ctx, d.tempo, (Math.round(v * 2) / 2f))
  }
}
