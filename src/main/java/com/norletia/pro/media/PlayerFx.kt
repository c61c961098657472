package com.norletia.pro.media

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import com.norletia.pro.music.ClarityMax

/**
 * Session-scoped audio FX: built-in Equalizer (presets), LoudnessEnhancer, and on API 28+
 * a DynamicsProcessing limiter.
 *
 * Every call is best-effort: any throw from the effects is swallowed.
 * The curve math (dB↔percent, limiter plan) is in [ClarityMax].
 */
internal class PlayerFx {
    private var eq: Equalizer? = null
    private var le: LoudnessEnhancer? = null
    // API 28+ only; typed Any so the DynamicsProcessing type is only touched via PlayerLimiter28.
    private var dp: Any? = null
    // Audio session ids the equalizer and the loudness enhancer are currently bound to.
    private var sid = 0
    private var leSid = 0

    /**
     * Returns the equalizer bound to session [s], recreating it when the session changes
     * (null for session 0 or when creation fails).
     */
    private fun eqFor(s: Int): Equalizer? {
        if (s == 0) return null
        val e = eq
        if (e == null || sid != s) {
            try { e?.release() } catch (_: Throwable) {}
            // sid is updated even when creation fails, but eq stays null, so the next call
            // retries.
            eq = try { Equalizer(0, s) } catch (_: Throwable) { null }
            sid = s
        }
        return eq
    }

    /** System's named EQ presets for the session. */
    fun presets(s: Int): List<String> = try {
        val e = eqFor(s) ?: return emptyList()
        buildList(e.numberOfPresets.toInt()) { for (i in 0 until e.numberOfPresets) add(e.getPresetName(i.toShort())) }
    } catch (_: Throwable) { emptyList() }

    /** Select a preset (negative = off) and enable the EQ accordingly. */
    fun preset(s: Int, k: Int) {
        // A negative k only disables the equalizer and leaves the last chosen preset in place.
        try { eqFor(s)?.apply { if (k >= 0) usePreset(k.toShort()); enabled = k >= 0 } } catch (_: Throwable) {}
    }

    /** Set the loudness boost given in dB, converted to a percentage by [ClarityMax]. */
    fun boost(s: Int, db: Int) { boostPct(s, ClarityMax.dbToPct(db.toFloat())) }

    fun boostPct(s: Int, pct: Int) {
        if (s == 0) return
        val plan = ClarityMax.planPct(pct, false, emptyList(), false, limiterApi())
        try {
            // Recreate the enhancer (and drop the limiter) when the session changes.
            if (le == null || leSid != s) {
                try { le?.release() } catch (_: Throwable) {}
                le = LoudnessEnhancer(s); leSid = s
                // The limiter was built for the old session, so it is dropped and recreated for
                // the new one.
                try { (dp as? AudioEffect)?.release() } catch (_: Throwable) {}
                dp = null
            }
            // Target gain is in millibels; a gain of zero or less turns the enhancer off.
            le?.setTargetGain(plan.loudMb); le?.enabled = plan.loudMb > 0
        } catch (_: Throwable) {}
        // This is a separate try, so an enhancer failure does not skip the limiter update.
        if (limiterApi()) try {
            // A limiter is created only when the plan turns it on; an existing one is switched off
            // instead.
            if (dp == null && plan.limiterOn) dp = PlayerLimiter28.create(s)
            dp?.let { PlayerLimiter28.set(it, plan.limiterOn, plan.thresholdDb) }
        } catch (_: Throwable) {}
    }

    fun release() {
        try { le?.release() } catch (_: Throwable) {}
        try { eq?.release() } catch (_: Throwable) {}
        try { (dp as? AudioEffect)?.release() } catch (_: Throwable) {}
        // With the references nulled, the next call creates fresh effects, even for the same
        // session.
        eq = null; le = null; dp = null
    }

    companion object {
        fun limiterApi() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }
}
