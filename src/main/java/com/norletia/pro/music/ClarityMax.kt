package com.norletia.pro.music

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/**
 * Clarity Max — the pure DSP plan. Keeps peaks below -1 dBFS so EQ boost + volume boost
 * can't clip. Single source of truth for the engine + the slider label; referenceProcess mirrors the
 * soft-knee output ceiling.
 */
object ClarityMax {

    enum class Clip { OFF, CLEAN, LIMITING, RISK }

    const val CEILING_DB = -1f          // output ceiling (linear 0.891)
    const val NO_LIMITER_MAX_DB = 9f    // above this, distortion possible without a limiter
    const val MAX_DB = 15               // max boost with clarity and a limiter
    const val LEGACY_MAX_DB = 12        // max boost otherwise

    const val WARN_PCT = 100
    /** Highest boost percentage (with a limiter). */
    const val MAX_PCT = 300
    const val MIN_PCT = 100

    const val RATIO = 20f
    const val ATTACK_MS = 1f
    const val RELEASE_MS = 60f
    const val PRESENCE_DB = 1.5f
    private val PRESENCE_BANDS = intArrayOf(6, 7)

    const val BOOST_WARNING: String =
        "Above 100 % the sound is made louder digitally. A limiter keeps it clean, but long " +
        "listening at high volume can damage hearing and small speakers. Lower it if anything " +
        "sounds harsh."

    /** Max usable boost (dB) for the current device. */
    fun maxBoost(clarity: Boolean, limiterAvailable: Boolean): Int =
        if (clarity && limiterAvailable) MAX_DB else LEGACY_MAX_DB

    data class Plan(
        val boostDb: Int,
        val eqOn: Boolean,
        val eqGains: List<Float>,
        val headroomDb: Float,
        val loudMb: Int,               // target gain (mB)
        val limiterOn: Boolean,
        val thresholdDb: Float,
        val reductionDb: Float,        // 0 when no limiter
        val clip: Clip,
        val boostPct: Int = 100,
    )

    /** Build the plan from a boost in dB — pure. */
    fun plan(
        boostDb: Int,
        eqOn: Boolean,
        gains: List<Float>,
        clarity: Boolean,
        limiterAvailable: Boolean,
    ): Plan {
        val boost = boostDb.coerceIn(0, maxBoost(clarity, limiterAvailable))
        /**
         * Missing gains count as 0 dB; with the EQ off, every band is flat.
         */
        var g = List(MusicPro.BANDS_HZ.size) { i -> if (eqOn) MusicPro.clampDb(gains.getOrElse(i) { 0f }) else 0f }
        if (clarity && boost > 0) g = g.mapIndexed { i, v -> if (i in PRESENCE_BANDS) v + PRESENCE_DB else v }
        val eqActive = eqOn || (clarity && boost > 0)
        /**
         * Negative bands are never raised. The highest positive band sets the headroom; e.g. band
         * 6 at +3 plus 1.5 presence gives 4.5 dB.
         */
        val peak = g.maxOrNull()?.coerceAtLeast(0f) ?: 0f   // need headroom from ANY positive band (preamp fallback)
        val harm = if (boost > 0 && eqActive) peak else 0f
        /**
         * Every band is lowered by the headroom, so the EQ itself never boosts.
         */
        g = if (harm > 0f) g.map { it - harm } else g
        /**
         * The headroom is added back in the loudness gain, in millibels: boost 6 with harm 4.5
         * gives 1050 mB.
         */
        val loudMb = if (boost > 0) Math.round((boost + harm) * 100f) else 0
        val willLimit = limiterAvailable && boost > 0
        val thr = CEILING_DB
        /**
         * Reduction is the gain above the -1 dB ceiling: boost 6 gives 7 dB.
         */
        val red = if (willLimit) (boost - thr).coerceAtLeast(0f) else 0f
        val clip = when {
            boost <= 0 -> Clip.OFF
            willLimit -> if (red > 0f) Clip.LIMITING else Clip.CLEAN
            boost > NO_LIMITER_MAX_DB -> Clip.RISK
            else -> Clip.CLEAN
        }
        return Plan(boost, eqActive, g, harm, loudMb, willLimit, thr, red, clip)
    }

    /** % → dB. */
    fun pctToDb(pct: Int): Float =
        (20.0 * log10(pct.coerceIn(MIN_PCT, MAX_PCT) / 100.0)).toFloat()

    /** dB → whole % (100 … 300). */
    fun dbToPct(db: Float): Int =
        Math.round(10.0.pow(maxOf(0f, db) / 20.0) * 100.0).toInt().coerceIn(MIN_PCT, MAX_PCT)

    /** Highest allowed %: 300 with a limiter, otherwise the % of +9 dB. */
    fun maxPct(limiterAvailable: Boolean): Int =
        if (limiterAvailable) MAX_PCT else dbToPct(NO_LIMITER_MAX_DB)

    /**
     * Build the plan from a boost in %: 100 % = identity, never >300 %. Without a limiter the applied
     * gain is capped at +9 dB; with a limiter any boost is held by the -1 dBFS limiter.
     */
    fun planPct(
        pct: Int,
        eqOn: Boolean,
        gains: List<Float>,
        clarity: Boolean,
        limiterAvailable: Boolean,
    ): Plan {
        // 300 % is +9.54 dB, so without a limiter the top is the % of +9 dB, round(281.8) = 282.
        val p = pct.coerceIn(MIN_PCT, maxPct(limiterAvailable))
        // Applied gain in dB, capped at +9 dB when there is no limiter.
        val db = minOf(pctToDb(p), if (limiterAvailable) pctToDb(MAX_PCT) else NO_LIMITER_MAX_DB)
        var g = List(MusicPro.BANDS_HZ.size) { i -> if (eqOn) MusicPro.clampDb(gains.getOrElse(i) { 0f }) else 0f }
        // 100 % maps to exactly 0 dB; the tolerance keeps tiny float residues counted as off.
        val boosting = db > 0.005f
        if (clarity && boosting) g = g.mapIndexed { i, v -> if (i in PRESENCE_BANDS) v + PRESENCE_DB else v }
        val eqActive = eqOn || (clarity && boosting)
        val peak = g.maxOrNull()?.coerceAtLeast(0f) ?: 0f
        val harm = if (boosting && eqActive) peak else 0f
        g = if (harm > 0f) g.map { it - harm } else g
        val loudMb = if (boosting) Math.round((db + harm) * 100f) else 0
        val willLimit = limiterAvailable && boosting
        val thr = CEILING_DB
        val red = if (willLimit) (db - thr).coerceAtLeast(0f) else 0f
        // Without a limiter the gain never exceeds +9 dB, so RISK never arises here.
        val clip = when {
            !boosting -> Clip.OFF
            willLimit -> Clip.LIMITING
            else -> Clip.CLEAN
        }
        // Keep the true % for the label/slider.
        return Plan(Math.round(db), eqActive, g, harm, loudMb, willLimit, thr, red, clip, p)
    }

    /** The loudness-safety line under the slider. */
    fun label(p: Plan): String = when (p.clip) {
        Clip.OFF -> "Booster off"
        Clip.CLEAN -> "No clipping ✓"
        Clip.LIMITING -> "Limiter on · peaks held at ${p.thresholdDb} dBFS · no clipping ✓"
        Clip.RISK -> "No limiter on this Android version — may distort above +9 dB"
    }

    fun dbToLin(db: Float): Float = 10.0.pow((db / 20.0f).toDouble()).toFloat()

    /**
     * PURE-KOTLIN reference of the Clarity Max output stage: instant-attack peak limiter with a
     * [ceilingDb] "soft knee" headroom.
     */
    fun referenceProcess(
        input: FloatArray,
        eqGainDb: Float,
        loudDb: Float,
        sampleRate: Int = 48_000,
        ceilingDb: Float = CEILING_DB,
        releaseMs: Float = RELEASE_MS,
    ): FloatArray {
        // The limit sits 15 % below the ceiling: 0.891 × 0.85 ≈ 0.757, about -2.4 dBFS, so peaks
        // land under ceilingDb rather than on it.
        val lim = dbToLin(ceilingDb) * 0.85f
        val preGain = dbToLin(eqGainDb) * dbToLin(loudDb)
        val release = exp(-1.0 / (releaseMs / 1000.0 * sampleRate)).toFloat()
        val out = FloatArray(input.size)
        var env = 1.0f
        for (i in input.indices) {
            val v = input[i] * preGain
            // This gain brings an over-limit sample to exactly lim.
            val target = if (abs(v) > lim) lim / abs(v) else 1f
            // Attack is instant: gain drops to the target on the same sample. Release recovers
            // exponentially; at 48 kHz and 60 ms the time constant is 2880 samples (coefficient ≈
            // 0.99965).
            env = if (target < env) target else target + (env - target) * release
            out[i] = v * env
        }
        return out
    }

    fun peakDb(buf: FloatArray): Float {
        var peak = 0f
        for (v in buf) peak = maxOf(peak, abs(v))
        // Silence returns a -120 dB floor instead of log10(0) = -infinity.
        return if (peak <= 0f) -120f else (20.0 * log10(peak.toDouble())).toFloat()
    }
}
