package com.norletia.pro.music

import android.content.Context
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Music DJ — pure logic for the DJ controls: a Knobs model mapped onto the
 * 10 EQ bands plus loudness, bass boost, width, reverb and balance, one-tap
 * "SUPER BOOST" and moods, cues, jog scrub, crossfade, beat-tap BPM,
 * visualizer bars, A-B loop, and a "Remember my mix" layer that persists
 * tempo/pitch/crossfade too.
 */
object MusicDj {

    /**
     * Renaming this file key leaves previously saved mixes unread.
     */
    const val PREFS = "music_dj"
    const val KNOB_MAX = 10
    const val CUES = 4 // hot-cue slots

    /** Everything the DJ adjusts, all 0..KNOB_MAX (reverb = REVERBS index, balance -1..1). */
    data class Knobs(
        val bass: Int = 0, val treble: Int = 0, val vocal: Int = 0,
        val loudness: Int = 0, val width: Int = 0, val reverb: Int = 0,
        val balance: Float = 0f, val superBoost: Boolean = false,
        val energy: Int = 0, val mood: Int = 0, val tempo: Int = 0
    ) { val active get() = bass > 0 || treble > 0 || vocal > 0 || loudness > 0 || width > 0 || reverb > 0 || balance != 0f || superBoost }

    /** One-tap mood: a saved bundle — knobs + preset name + tempo. */
    data class Mood(val name: String, val emoji: String, val knobs: Knobs, val preset: String, val tempo: Float = 1f)
    /** Knob floors applied when SUPER BOOST is on. */
    val SUPER = Knobs(bass = 7, treble = 5, vocal = 3, loudness = 6, width = 6)

    // Per-band (1..10) weights for each knob, applied as a dB shelf on the curve.
    private val BASS_SHELF = floatArrayOf(0.90f, 0.80f, 0.60f, 0.30f, 0.05f, 0f, 0f, 0f, 0f, 0f)      // heavy lows
    private val TREBLE_SHELF = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0.05f, 0.25f, 0.55f, 0.75f, 0.80f)    // bright highs
    private val VOCAL_PEAK = floatArrayOf(-0.15f, -0.10f, 0f, 0.15f, 0.45f, 0.60f, 0.55f, 0.35f, 0f, -0.05f) // mid presence

    /** System reverb presets, keyed for EnvironmentalReverb / PresetReverb. */
    data class Reverb(val label: String, val presetId: Short)
    /**
     * The reverb knob is an index into this list, so clamp uses its size and reordering changes
     * saved mixes.
     */
    val REVERBS = listOf(
        Reverb("Off", 0),
        Reverb("Small room", 1),
        Reverb("Medium room", 2),
        Reverb("Large room", 3),
        Reverb("Medium hall", 4),
        Reverb("Large hall", 5),
        Reverb("Plate", 6)
    )

    val MOODS = listOf(
        Mood("Workout", "\uD83C\uDFCB\uFE0F", Knobs(bass = 6, treble = 4, loudness = 5, width = 3), "EDM", 1.05f),
        Mood("Bass", "\uD83D\uDD0A", Knobs(bass = 9, loudness = 4), "Deep Bass"),
        Mood("Chill", "\uD83C\uDF0A", Knobs(width = 4, reverb = 2), "Acoustic", 0.97f),
        Mood("Party", "\uD83C\uDF89", Knobs(bass = 7, treble = 5, loudness = 6, width = 6, reverb = 4), "Pop"),
        Mood("Night", "\uD83C\uDF19", Knobs(vocal = 2, width = 2), "Night (soft)", 0.95f),
        Mood("Focus", "\uD83C\uDFAF", Knobs(vocal = 3), "Flat"),
        Mood("Romantic", "\uD83D\uDC97", Knobs(vocal = 4, width = 3, reverb = 3), "Vocal"),
        Mood("Live hall", "\uD83C\uDFDF\uFE0F", Knobs(loudness = 3, width = 7, reverb = 5), "Rock"),
        Mood("Lo-fi", "\uD83D\uDCFB", Knobs(bass = 3, reverb = 1), "Small speaker", 0.92f)
    )

    // ---------------- knob → audio-graph mapping (pure) ----------------

    fun clamp(k: Knobs) = k.copy(
        bass = k.bass.coerceIn(0, KNOB_MAX), treble = k.treble.coerceIn(0, KNOB_MAX),
        vocal = k.vocal.coerceIn(0, KNOB_MAX), loudness = k.loudness.coerceIn(0, KNOB_MAX),
        width = k.width.coerceIn(0, KNOB_MAX), reverb = k.reverb.coerceIn(0, REVERBS.size - 1),
        balance = if (k.balance.isNaN()) 0f else k.balance.coerceIn(-1f, 1f)
    )

    /** Effective knob levels: SUPER raises the tone, loudness and width knobs to at least SUPER's levels. */
    fun effective(k: Knobs): Knobs {
        // SUPER only raises knobs, so values already above its floors are kept. Reverb and balance
        // are untouched.
        val c = if (k.superBoost) k.copy(
            bass = maxOf(k.bass, SUPER.bass), treble = maxOf(k.treble, SUPER.treble),
            vocal = maxOf(k.vocal, SUPER.vocal), loudness = maxOf(k.loudness, SUPER.loudness),
            width = maxOf(k.width, SUPER.width)
        ) else k
        // Clamping runs after the raise, so out-of-range input is still bounded.
        return clamp(c)
    }

    /** The 10-band dB curve = the active EQ curve + the three tone shelves
     *  (clamped to MusicPro's safe range). EQ off → shelves only. */
    fun combinedGains(base: List<Float>, eqOn: Boolean, k0: Knobs): List<Float> {
        val k = effective(k0)
        return (0 until 10).map { b ->
            val eq = if (eqOn) base.getOrElse(b) { 0f } else 0f
            // Band 1 with bass 10 gets +9 dB. Vocal lowers bands 1, 2 and 10 slightly.
            val db = eq +
                BASS_SHELF[b] * k.bass +
                TREBLE_SHELF[b] * k.treble +
                VOCAL_PEAK[b] * k.vocal
            MusicPro.clampDb(db)
        }
    }

    /**
     * Knob 0..10 maps to strength 0..1000. The loudness knob's ×80 tops out at 800 mB, which is 8
     * dB.
     */
    fun bassStrength(k: Knobs) = effective(k).bass * 100            // 0..1000
    fun widthStrength(k: Knobs) = effective(k).width * 100          // 0..1000
    /** Loudness gain mB — manual boost ∪ loudness knob ∪ SUPER (via effective()). */
    fun loudnessMb(k: Knobs, boostDb: Int) = maxOf(boostDb.coerceAtLeast(0) * 100, effective(k).loudness * 80)

    /** Balance → (leftDb, rightDb) attenuation in dB (≤0).
     *  Only exact center is flat; one side fully panned goes hard to that ear. */
    fun balanceDb(balance: Float): Pair<Float, Float> {
        val b = if (balance.isNaN()) 0f else balance.coerceIn(-1f, 1f)
        // Any gain at or below 0.001 is floored to -60 dB, so log10 never sees zero. Balance 0.5
        // gives left 20·log10(0.5) ≈ -6.02 dB with right at 0; positive balance attenuates the
        // left side.
        fun att(gain: Float) = if (gain <= 0.001f) -60f else (20f * log10(gain)).coerceAtLeast(-60f)
        return att(if (b > 0f) 1f - b else 1f) to att(if (b < 0f) 1f + b else 1f)
    }

    /**
     * NaN falls back to the neutral value instead of propagating into the player.
     */
    fun clampTempo(t: Float) = if (t.isNaN()) 1f else t.coerceIn(0.5f, 2f)
    fun clampSemitones(s: Float) = if (s.isNaN()) 0f else s.coerceIn(-12f, 12f)
    /** Pitch multiplier for a semitone shift (±12 = octave). */
    fun pitchFactor(semitones: Float) = 2f.pow(clampSemitones(semitones) / 12f)

    // ---------------- cues (pure) ----------------

    /** Tap a cue slot: set if empty, else return the jump target (-1 = nothing). */
    fun cueTap(cues: List<Long>, i: Int, pos: Long): Pair<List<Long>, Long> {
        // The cue list is padded or truncated to exactly CUES slots, and missing ones count as
        // empty.
        val c = List(CUES) { cues.getOrElse(it) { -1L } }
        if (i !in 0 until CUES) return c to -1L
        // Any negative value marks a slot as empty. A negative position is stored as 0 so a set
        // cue can't read as empty.
        return if (c[i] < 0L) c.toMutableList().also { it[i] = pos.coerceAtLeast(0L) } to -1L
        else c to c[i]
    }

    /** Clear a cue slot (unset). */
    fun cueClear(cues: List<Long>, i: Int): List<Long> =
        List(CUES) { idx -> if (idx == i) -1L else cues.getOrElse(idx) { -1L } }

    // ---------------- jog scrub (pure) ----------------

    /** Net rotation (degrees) → ms. Negative = back, positive = forward. msPerTurn
     *  controls sensitivity (1.8s per full turn default). */
    fun jogDeltaMs(angleDeg: Float, msPerTurn: Long = 1800L): Long =
        (angleDeg / 360f * msPerTurn).toLong()

    /**
     * A duration of 0 or less is treated as unknown, so only the start is bounded. A 90° turn
     * moves 450 ms.
     */
    fun jogTarget(pos: Long, angleDeg: Float, dur: Long): Long =
        (pos + jogDeltaMs(angleDeg)).coerceIn(0L, if (dur <= 0) Long.MAX_VALUE else dur)

    // ---------------- seamless crossfade (pure) ----------------

    /** sec → clamped 0..12. */
    fun clampCrossfade(sec: Int) = sec.coerceIn(0, 12)

    /**
     * Skip-aware player gain: after a user skip the CURRENT track's gain follows
     * the remaining time over [fadeSec] (never below 0.05). No skip → normal
     * [crossfadeVolume]. fadeSec 0 or unknown duration → 1f.
     */
    fun skipAwareVolume(pos: Long, dur: Long, fadeSec: Int, userSkipped: Boolean): Float {
        if (!userSkipped) return crossfadeVolume(pos, dur, fadeSec)
        val fadeMs = clampCrossfade(fadeSec) * 1000L
        if (fadeMs <= 0L || dur <= 0L) return 1f
        // With a 4 s fade and 2 s left the gain is 0.5. A position past the end still floors at
        // 0.05.
        return ((dur - pos).toFloat() / fadeMs).coerceIn(0.05f, 1f)
    }

    /** Per-track gain for a seamless blend: ramp from ~silence over the first
     *  [fadeSec] of the track and fade out over the last [fadeSec], dipping only
     *  at the edges. 0 (or unknown duration) → flat 1f (off). */
    fun crossfadeVolume(pos: Long, dur: Long, fadeSec: Int): Float {
        val fadeMs = clampCrossfade(fadeSec) * 1000L
        if (fadeMs <= 0L || dur <= 0L) return 1f
        val inG = (pos / fadeMs.toFloat()).coerceIn(0f, 1f)          // 0→1 over the head
        val outG = ((dur - pos) / fadeMs.toFloat()).coerceIn(0f, 1f) // 1→0 over the tail
        // With fadeSec 5 and pos 2500 ms the head gain is 0.5. At pos 0 the 0.05 floor applies
        // instead of silence.
        return minOf(inG, outG).coerceIn(0.05f, 1f)                   // never hard-mute
    }

    // ---------------- beat tap → BPM (pure) ----------------

    /** Average inter-tap interval of the last taps → BPM (up to 8 taps). 0 = need more taps. */
    fun bpmFromTaps(taps: List<Long>): Int {
        val last = taps.takeLast(8)
        if (last.size < 2) return 0
        // Intervals outside 200..2000 ms (300..30 BPM) are dropped as stray or missed taps. If
        // every interval is dropped, the result is 0.
        val intervals = last.zipWithNext { a, b -> b - a }.filter { it in 200L..2000L } // 30–300 BPM
        if (intervals.isEmpty()) return 0
        val avgMs = intervals.average()
        // An average interval of 500 ms gives 60000 / 500 = 120 BPM.
        return Math.round(60_000f / avgMs.toFloat())
    }

    // ---------------- visualizer (pure) ----------------

    /** Map the live FFT (interleaved re,im, positive bins to fft.size/2)
     *  into [n] log-spaced bars, each 0..1. Log spacing gives lows/mids/highs each
     *  a band. Amplitude via log scaling for punch. */
    fun barsFromFft(fft: ByteArray, n: Int): FloatArray {
        val posBins = fft.size / 2
        if (posBins < 2 || n <= 0) return FloatArray(n)
        val out = FloatArray(n)
        // The bar edges are posBins^(i/n). With 512 bins and 8 bars the edges are 1, 2.18, 4.76, …
        // 512, so each bar covers about 2.18× the width of the one before.
        fun ratio(i: Int) = posBins.toDouble().pow(i.toDouble() / n)
        for (i in 0 until n) {
            // The lower edge starts at bin 1, so the DC bin 0 never feeds a bar.
            val lo = ratio(i).toInt().coerceIn(1, posBins - 1)
            // Forcing hi ≥ lo + 1 gives every bar at least one bin, even where two log edges
            // truncate to the same integer.
            val hi = ratio(i + 1).toInt().coerceIn(lo + 1, posBins)
            var m = 0f
            for (bin in lo until hi) {
                val re = fft[bin * 2].toFloat()
                val im = if (bin * 2 + 1 < fft.size) fft[bin * 2 + 1].toFloat() else 0f
                // Bytes are signed (-128..127), so magnitude tops out near 181. log10(1 + 181) /
                // 2.2 ≈ 1.03, which the clamp below caps at 1.
                val mag = sqrt(re * re + im * im)
                if (mag > m) m = mag
            }
            // log-scale the peak magnitude → 0..1 with a soft knee
            out[i] = (log10(1f + m) / 2.2f).coerceIn(0f, 1f)
        }
        return out
    }

    /**
     * Deterministic demo strip for [key]: a linear-congruential sequence seeded
     * by the key's hash, shaped by a slow sine along the strip. Pure + testable.
     */
    fun stripFor(key: String, n: Int): FloatArray {
        // The state stays below 2^32, so the multiply fits in a Long before the 31-bit mask.
        fun next(s: Long) = (s * 1103515245L + 12345L) and 0x7fffffffL
        // The hash is masked to its unsigned 32 bits, so the seed is non-negative. The same key
        // always gives the same strip.
        var state = key.hashCode().toLong() and 0xffffffffL
        val out = FloatArray(n)
        for (i in 0 until n) {
            state = next(state)
            val hash = (state % 1000) / 1000f
            val base = 0.55f * hash
            val rise = sin(i / 5f) * 0.4f + 0.6f   // slow sine along the strip
            // Base is 0..0.55 and rise is 0.2..1.0, so values land in 0.25..0.80.
            out[i] = (base * rise + 0.25f).coerceIn(0.1f, 1f)
        }
        return out
    }

    // ---------------- A-B loop (pure) ----------------

    /** When playback is past loopB, jump back to loopA; else no-op target = -1. */
    fun loopTarget(pos: Long, a: Long, b: Long): Long =
        if (a >= 0 && b > a + 50 && pos >= b) a else -1L

    // ---------------- "Remember my mix" persistence ----------------

    data class Saved(
        val knobs: Knobs = Knobs(),
        val tempo: Float = 1f,
        val semis: Float = 0f,
        val crossfade: Int = 0,
        val viz: Viz = Viz.BARS,
        val mood: String = ""   // last-applied mood name
    )

    /**
     * Any failure while reading yields all-defaults. An unknown viz name falls back to BARS.
     */
    fun load(ctx: Context): Saved = try {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        Saved(
            knobs = clamp(Knobs(
                p.getInt("bass", 0), p.getInt("treble", 0), p.getInt("vocal", 0),
                p.getInt("loud", 0), p.getInt("width", 0), p.getInt("reverb", 0),
                p.getFloat("balance", 0f), p.getBoolean("super", false))),
            tempo = clampTempo(p.getFloat("tempo", 1f)),
            semis = clampSemitones(p.getFloat("semis", 0f)),
            crossfade = clampCrossfade(p.getInt("xfade", 0)),
            viz = runCatching { Viz.valueOf(p.getString("viz", Viz.BARS.name)!!) }.getOrDefault(Viz.BARS),
            mood = p.getString("mood", "") ?: ""
        )
    } catch (_: Throwable) { Saved() }

    fun save(ctx: Context, s: Saved) {
        try {
            val k = s.knobs
            // Keys such as "loud", "xfade" and "super" must match load() exactly. apply() writes
            // asynchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("bass", k.bass).putInt("treble", k.treble).putInt("vocal", k.vocal)
                .putInt("loud", k.loudness).putInt("width", k.width).putInt("reverb", k.reverb)
                .putFloat("balance", k.balance).putBoolean("super", k.superBoost)
                .putFloat("tempo", s.tempo).putFloat("semis", s.semis)
                .putInt("xfade", s.crossfade).putString("viz", s.viz.name)
                .putString("mood", s.mood).apply()
        } catch (_: Throwable) { }
    }

    /** The six visualization styles. */
    enum class Viz(val label: String) {
        /**
         * Viz is persisted by name, so renaming a constant sends saved choices back to BARS.
         */
        BARS("Bars"), MIRROR("Mirror"), CIRCLE("Circle"),
        WAVE("Wave"), DOTS("Dots"), NEON("Neon")
    }
}
