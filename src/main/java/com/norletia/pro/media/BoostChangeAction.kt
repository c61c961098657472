/*
 * Snaps a boost slider value to steps of ten between 100 and maxPct. The first value above 100
 * only raises a pending warning; any other value is stored and applied to the player's audio
 * session.
 */
package com.norletia.pro.media

import androidx.media3.exoplayer.ExoPlayer

internal class BoostChangeAction(
    private val maxPct: Int,
    private val fx: PlayerFx,
    private val exo: ExoPlayer,
    private val boostWarned: androidx.compose.runtime.MutableState<Boolean>,
    private val boostWarn: androidx.compose.runtime.MutableState<Int?>,
    private val boostPct: androidx.compose.runtime.MutableState<Int>
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        // E.g. 137.4 becomes 140 and 95 becomes 100; a maxPct below 100 makes coerceIn throw.
        val v = (Math.round(f / 10f) * 10).coerceIn(100, maxPct)
        if (v > 100 && !boostWarned.value) {   // first time beyond unity → warn
            boostWarn.value = v
        } else {
            boostPct.value = v; fx.boostPct(exo.audioSessionId, v)
        }
    }
}
