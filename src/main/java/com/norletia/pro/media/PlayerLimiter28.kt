/*
 * Creates a DynamicsProcessing effect on an audio session and sets its limiter, returned and taken
 * as Any so callers never reference DynamicsProcessing directly.
 */
package com.norletia.pro.media

import android.media.audiofx.DynamicsProcessing

/** API 28+ limiter — isolates the DynamicsProcessing signatures from PlayerFx. */
internal object PlayerLimiter28 {
    fun create(session: Int): Any {
        // Two channels, with the pre-EQ, multiband-compressor and post-EQ stages off and only the
        // limiter stage in use.
        val cfg = DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            2, false, 0, false, 0, false, 0, true).build()
        return DynamicsProcessing(0, session, cfg)
    }

    fun set(d: Any, on: Boolean, thresholdDb: Float) {
        val dp = d as DynamicsProcessing
        // Attack 1 ms, release 60 ms, ratio 20, no post-gain; the limiter stays in use and is only
        // toggled enabled by on.
        dp.setLimiterAllChannelsTo(DynamicsProcessing.Limiter(true, on, 0, 1f, 60f, 20f, thresholdDb, 0f))
        dp.enabled = on
    }
}
