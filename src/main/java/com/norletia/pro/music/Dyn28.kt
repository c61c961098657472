package com.norletia.pro.music

import android.media.audiofx.DynamicsProcessing

/**
 * Parametric EQ, per-channel balance and limiter via DynamicsProcessing
 * (API 28+), attached to an audio session. The processor is handed around
 * as [Any]; the host creates and releases it.
 */
object Dyn28 {
    /** Creates a processor with a pre-EQ of one band per [MusicPro.BANDS_HZ] and a limiter. */
    fun create(sessionId: Int): Any {
        // The pre-EQ band count must equal BANDS_HZ.size, because apply() writes every index.
        // There is no multiband compressor or post-EQ, and the limiter is in use.
        val b = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            2 /*channels*/, true /*preEq*/, MusicPro.BANDS_HZ.size, false /*mbc*/, 0,
            false /*postEq*/, 0, true /*limiter*/)
        // Int.MAX_VALUE is the effect priority, the highest possible on this session.
        return DynamicsProcessing(Int.MAX_VALUE, sessionId, b.build())
    }

    /** Per-channel balance by input gain. */
    fun balance(d: Any, leftDb: Float, rightDb: Float) {
        val dp = d as DynamicsProcessing
        // Channel 0 is left and 1 is right.
        dp.setInputGainbyChannel(0, leftDb)
        dp.setInputGainbyChannel(1, rightDb)
        // Only enables, never disables, so a 0/0 balance leaves the enabled state as it was.
        if (leftDb != 0f || rightDb != 0f) dp.setEnabled(true)
    }

    /** User-level limiter. */
    fun limiter(d: Any, on: Boolean, thresholdDb: Float) {
        val dp = d as DynamicsProcessing
        // Attack 1 ms, release 60 ms, link group 0, no post-gain.
        dp.setLimiterAllChannelsTo(DynamicsProcessing.Limiter(
            true, on, 0, 1f, 60f, 20f /*ratio*/, thresholdDb, 0f))
        if (on) dp.setEnabled(true)
    }

    /** (Re)apply the band gains to the pre-EQ on the same processing object. */
    fun apply(d: Any, on: Boolean, gains: List<Float>) {
        val dp = d as DynamicsProcessing
        val cutoffs = MusicPro.bandCutoffs()
        val eq = DynamicsProcessing.Eq(true, on, MusicPro.BANDS_HZ.size)
        for (i in MusicPro.BANDS_HZ.indices) {
            // Missing gains count as 0 dB; when off, every band is written flat.
            val gain = if (on) MusicPro.clampDb(gains.getOrElse(i) { 0f }) else 0f
            eq.setBand(i, DynamicsProcessing.EqBand(true, cutoffs[i], gain))
        }
        dp.setPreEqAllChannelsTo(eq)
        // Turning the EQ off disables the whole processor, including balance and limiter.
        dp.setEnabled(on)
    }
}
