package com.norletia.pro.aviantv

import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Build
import android.util.Log

/**
 * Audio engine built on the Android framework effects only.
 *
 * ▸ 10-band EQ (31 Hz–16 kHz)
 * ▸ DynamicsProcessing on API 28+ (pre-EQ, single-band compressor and
 *   limiter); falls back to the plain Equalizer when it is unavailable
 * ▸ Loudness / bass boost / virtualizer stage
 * ▸ Environmental reverb driven by the surround preset, plus preset reverb
 * ▸ Balance + dialogue clarity + super boost
 * ▸ Mood cards that set several knobs in one tap
 *
 * Every setting change goes through [apply]; failures of single effects
 * are swallowed so the UI never has to guard against a crash here.
 */
object Fx {

    data class Preset(val name: String, val g: FloatArray)

    /** 10 EQ bands, log-spaced. */
    val BANDS_HZ = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    /**
     * EQ presets; gains have 10 bands matching [BANDS_HZ]; negative = cut.
     */
    val PRESETS = listOf(
        Preset("Flat", floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        Preset("Norletia Signature", floatArrayOf(4f, 3f, 1.5f, 0f, -1f, 0f, 1.5f, 3f, 3.5f, 3f)),
        Preset("Bass Boost", floatArrayOf(7f, 6f, 4.5f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
        Preset("Deep Bass", floatArrayOf(9f, 8f, 5f, 1f, -1f, -1f, 0f, 0f, 0f, 0f)),
        Preset("Treble Boost", floatArrayOf(0f, 0f, 0f, 0f, 0f, 1f, 3f, 5f, 6f, 6.5f)),
        Preset("Vocal / News (clear speech)", floatArrayOf(-2f, -2f, -1f, 1f, 3.5f, 4f, 3.5f, 2f, 0f, -1f)),
        Preset("Movie", floatArrayOf(5f, 4f, 2f, 0f, 0f, 1.5f, 2.5f, 2f, 2f, 1f)),
        Preset("Sports (crowd)", floatArrayOf(3f, 2f, 1f, 0f, 1f, 2.5f, 3f, 2f, 1f, 0f)),
        Preset("Pop", floatArrayOf(-1f, 1f, 3f, 4f, 3f, 0f, -1f, -1f, 1f, 2f)),
        Preset("Rock", floatArrayOf(5f, 4f, 2f, -1f, -2f, -1f, 1.5f, 3f, 4f, 4.5f)),
        Preset("Hip-Hop", floatArrayOf(6f, 5f, 2f, 3f, -1f, -1f, 1f, -1f, 2f, 3f)),
        Preset("EDM", floatArrayOf(6f, 5f, 2f, 0f, -2f, 1f, 0f, 2f, 5f, 5f)),
        Preset("Jazz", floatArrayOf(3f, 2f, 1f, 2f, -1.5f, -1.5f, 0f, 1.5f, 3f, 3.5f)),
        Preset("Classical", floatArrayOf(4f, 3f, 2f, 1f, -1f, -1f, 0f, 2f, 3f, 4f)),
        Preset("Acoustic", floatArrayOf(3.5f, 3f, 2f, 1f, 1.5f, 1f, 2f, 3f, 2.5f, 2f)),
        Preset("Bollywood", floatArrayOf(4f, 3.5f, 2f, 0f, 1f, 2.5f, 3f, 2f, 2.5f, 3f)),
        Preset("Night (soft)", floatArrayOf(-2f, -1f, 0f, 1f, 2f, 2f, 1f, -1f, -3f, -4f)),
        Preset("Headphones", floatArrayOf(3f, 2.5f, 1f, 0f, -0.5f, 0f, 1f, 2f, 3f, 2f)),
        Preset("Small speaker", floatArrayOf(-6f, -4f, 0f, 2f, 3f, 3f, 2f, 2f, 1f, 0f))
    )

    // ─── Persistent state ───
    private val prefs get() = Repo.pref()

    /**
     * Only a stored list of exactly 10 parseable numbers is used. Any bad entry is dropped, the
     * count changes, and the preset's gains are returned instead.
     */
    var gains: FloatArray
        get() {
            val raw = prefs.getString("fxGains", null)
            if (raw != null) {
                val parsed = raw.split(',').mapNotNull { it.toFloatOrNull() }
                if (parsed.size == 10) return parsed.toFloatArray()
            }
            // This guards against a stored preset index outside PRESETS.
            return PRESETS[preset.coerceIn(0, PRESETS.size - 1)].g
        }
        set(v) { prefs.edit().putString("fxGains", v.joinToString(",")).putBoolean("fxOn", true).apply(); apply() }

    var preset: Int
        get() = prefs.getInt("fxPreset", 0)
        set(v) { prefs.edit().putInt("fxPreset", v).putBoolean("fxOn", true).apply(); apply() }

    var boostDb: Int
        get() = prefs.getInt("fxBoost", 0); set(v) { prefs.edit().putInt("fxBoost", v.coerceIn(0, 15)).putBoolean("fxOn", true).apply(); apply() }

    var bass: Int
        get() = prefs.getInt("fxBass", 0); set(v) { prefs.edit().putInt("fxBass", v.coerceIn(0, 1000)).putBoolean("fxOn", true).apply(); apply() }

    var surround: Int
        get() = prefs.getInt("fxSur", 0); set(v) { prefs.edit().putInt("fxSur", v.coerceIn(0, 1000)).putBoolean("fxOn", true).apply(); apply() }

    /** Balance: -1.0 = full Left, 0 = centre, +1.0 = full Right. */
    var balance: Float
        get() = prefs.getFloat("fxBal", 0f)
        set(v) { prefs.edit().putFloat("fxBal", v.coerceIn(-1f, 1f)).putBoolean("fxOn", true).apply(); apply() }

    /** Dialogue clarity 0..10 — pulls 1–4 kHz vocal range forward. */
    var dialog: Int
        get() = prefs.getInt("kDlg", 0)
        set(v) { prefs.edit().putInt("kDlg", v.coerceIn(0, 10)).putBoolean("fxOn", true).apply(); apply() }

    /** Loudness normalization — compresses the signal and adds makeup gain. */
    var normalize: Boolean
        get() = prefs.getBoolean("kNorm", false)
        set(v) { prefs.edit().putBoolean("kNorm", v).putBoolean("fxOn", true).apply(); apply() }

    /**
     * Every other setter also stores fxOn = true, so this is the only setter that can switch the
     * engine off.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("fxOn", false)
        set(v) { prefs.edit().putBoolean("fxOn", v).apply(); apply() }

    // ─── Extra knobs (0..10; reverb 0..6; superBoost on/off) ───
    var kTreble: Int
        get() = prefs.getInt("kTre", 0); set(v) { prefs.edit().putInt("kTre", v.coerceIn(0, 10)).putBoolean("fxOn", true).apply(); apply() }
    var kVocal: Int
        get() = prefs.getInt("kVoc", 0); set(v) { prefs.edit().putInt("kVoc", v.coerceIn(0, 10)).putBoolean("fxOn", true).apply(); apply() }
    var kLoud: Int
        get() = prefs.getInt("kLoud", 0); set(v) { prefs.edit().putInt("kLoud", v.coerceIn(0, 10)).putBoolean("fxOn", true).apply(); apply() }
    var reverb: Int
        get() = prefs.getInt("kRev", 0); set(v) { prefs.edit().putInt("kRev", v.coerceIn(0, 6)).putBoolean("fxOn", true).apply(); apply() }
    var superBoost: Boolean
        get() = prefs.getBoolean("kSuper", false); set(v) { prefs.edit().putBoolean("kSuper", v).putBoolean("fxOn", true).apply(); apply() }
    /** Auto-clarity: lifts 2–4 kHz a little while the output boost is active. */
    var clarity: Boolean
        get() = prefs.getBoolean("clarity", true)   // ON by default
        set(v) { prefs.edit().putBoolean("clarity", v).putBoolean("fxOn", true).apply(); apply() }

    // ── Pro: surround preset, pitch/tempo, moods ──
    var surPreset: Int
        get() = prefs.getInt("fxSurP", 0)   // index into SURROUNDS
        set(v) { prefs.edit().putInt("fxSurP", v).putBoolean("fxOn", true).apply(); apply() }

    /** Pitch shift in semitones (-12..+12). 0 = untouched. */
    var semis: Float
        get() = prefs.getFloat("semis", 0f)
        set(v) { prefs.edit().putFloat("semis", v.coerceIn(-12f, 12f)).apply() }
    /**
     * Equal temperament: +12 gives 2.0, -12 gives 0.5, and +7 gives about 1.498.
     */
    fun pitch(): Float = Math.pow(2.0, semis / 12.0).toFloat()
    var tempo: Float
        get() = prefs.getFloat("tempo", 1f)
        set(v) { prefs.edit().putFloat("tempo", v.coerceIn(0.5f, 2f)).apply() }

    /** Surround rack — each preset drives VIRTUALIZER + ENVIRONMENTAL REVERB. */
    data class Sur(
        val name: String,
        val virt: Int,           // Virtualizer 0..1000 (crossfeed width)
        val room: Int,           // room level mB (-9600..0)
        val roomHf: Int,
        val decay: Int,          // ms
        val decayHf: Int,        // ×0.1%
        val refl: Int,
        val reflDelay: Int,      // ms
        val rev: Int,
        val revDelay: Int,       // ms
        val diff: Int,           // ‰
        val dens: Int            // ‰
    )

    val SURROUNDS = listOf(
        Sur("Off",          0, -9600, 0,  1000,  500, -9600, 0,  -9600, 0,  1000, 1000),
        Sur("3D Wide",     800, -9600, 0, 1000,  500, -9600, 0,  -9600, 0,  1000, 1000),
        Sur("Room",        500,-1000,-600, 400,  830, -1600, 2,  -1100, 3,  1000, 1000),
        Sur("Studio",      600,-1200,-300, 900,  900, -1300, 5,  -1000, 10, 1000, 1000),
        Sur("Concert hall",700,-1000,-500,3000,  700, -2200,20,   -800,  30, 1000, 1000),
        Sur("Stadium",     850,-1000,-700,6500,  500, -2400,50,   -600,  60,  900, 900),
        Sur("Cinema 3D",  1000, -900,-400,2200,  800, -1800,15,   -700,  25, 1000, 1000),
    )

    /** Names of the PresetReverb presets, indexed like [reverb]. */
    val REVERBS = listOf("Off", "Small room", "Medium room", "Large room", "Medium hall", "Large hall", "Plate")

    /** One-tap moods blend EQ + 3D + speed into a recognizable vibe. */
    data class Mood(
        val name: String,
        val bass: Int = 0, val treble: Int = 0, val vocal: Int = 0,
        val loud: Int = 0, val width: Int = 0, val reverb: Int = 0,
        val preset: String, val tempo: Float = 1f
    )
    val MOODS = listOf(
        Mood("🏋️ Workout", bass = 6,    treble = 4, loud = 5, width = 3, reverb = 0, preset = "EDM",       tempo = 1.05f),
        Mood("🔊 Bass",    bass = 9,    treble = 0, loud = 4, width = 0, reverb = 0, preset = "Deep Bass"),
        Mood("🌊 Chill",   bass = 0,    treble = 0, width = 4, reverb = 2, preset = "Acoustic", tempo = 0.97f),
        Mood("🎉 Party",   bass = 7,    treble = 5, loud = 6, width = 6, reverb = 4, preset = "Pop"),
        Mood("🌙 Night",   vocal = 2, width = 2, preset = "Night (soft)", tempo = 0.95f),
        Mood("🎯 Focus",   vocal = 3, preset = "Flat"),
        Mood("💗 Romantic",vocal = 4, width = 3, reverb = 3, preset = "Vocal / News (clear speech)"),
        Mood("🏟️ Live hall",loud = 3, width = 7, reverb = 5, preset = "Rock"),
        Mood("📻 Lo-fi",   bass = 3,    reverb = 1, preset = "Small speaker", tempo = 0.92f),
    )

    /** Apply a mood in one tap (sets preset gains, knobs, width, reverb and tempo). */
    fun applyMood(m: Mood) {
        // An unknown preset name resolves to index 0, "Flat".
        val pi = PRESETS.indexOfFirst { it.name == m.preset }.coerceAtLeast(0)
        // Raw keys are written in a single edit, so the engine is re-applied once instead of once
        // per setter. Bass and width (0..10) are scaled by 100 into the 0..1000 range of fxBass
        // and fxSur.
        prefs.edit()
            .putInt("fxPreset", pi).putString("fxGains", PRESETS[pi].g.joinToString(","))
            .putInt("fxBass", m.bass * 100).putInt("kTre", m.treble).putInt("kVoc", m.vocal)
            .putInt("kLoud", m.loud).putInt("fxSur", m.width * 100).putInt("kRev", m.reverb)
            .putFloat("tempo", m.tempo).putBoolean("fxOn", true).putBoolean("fxOn", true).apply()
        apply()
    }

    /** Effective gains combining preset + extra knobs + Clarity. */
    fun effectiveGains(): FloatArray {
        // Copy first. With no stored fxGains the getter returns the PRESETS array itself, and
        // adding knobs in place would permanently alter that preset.
        val g = gains.copyOf()
        val s = if (superBoost) 1.5f else 1f
        // Treble — HF bands 7–9 (4–16 kHz)
        for (i in 7..9) g[i] += kTreble * 0.9f * s
        // Vocal — bands 4–6 (500 Hz–2 kHz)
        for (i in 4..6) g[i] += kVocal * 0.6f * s
        // Clarity: while boosting, lift 2k–4k by 1.5dB
        if (clarity && boostDb > 0) { g[6] += 1.5f; g[7] += 1.5f }
        // Dialogue clarity — voice band lift while ducking the low end
        if (dialog > 0) { g[0] -= dialog * 0.5f; g[1] -= dialog * 0.3f; g[5] += dialog * 0.5f; g[6] += dialog * 0.8f; g[7] += dialog * 0.6f }
        return g
    }

    // ─── Runtime engine ───
    private var session: Int = 0
    private var eq: Equalizer? = null
    private var bb: BassBoost? = null
    private var vz: Virtualizer? = null
    private var le: LoudnessEnhancer? = null
    private var env: EnvironmentalReverb? = null
    private var prv: PresetReverb? = null
    private var dyn: Any? = null    // DynamicsProcessing on API 28+
    private var dpFailed = false

    fun attach(sessionId: Int) {
        // Re-attaching the same session is a no-op, and session 0 is ignored. A new session first
        // releases every effect bound to the old one.
        if (sessionId == session || sessionId == 0) return
        release()
        session = sessionId
        apply()
    }

    fun release() {
        listOf(dyn, eq, le, bb, vz, env, prv).forEach { o ->
            runCatching { (o as? AudioEffect)?.release() }
        }
        dyn = null; eq = null; le = null; bb = null; vz = null; env = null; prv = null
        // Clearing session makes apply() return early until the next attach.
        session = 0
    }

    /** Re-apply every field to the live session. Safe to call often. */
    fun apply() {
        val sid = session
        if (sid == 0) return
        val s = if (superBoost) 1.5f else 1f
        val g = effectiveGains()

        runCatching {
            if (Build.VERSION.SDK_INT >= 28 && !dpFailed) {
                // ── Dynamics + EQ (API 28+) — compressor + limiter ──
                val p = dyn as? DynamicsProcessing ?: run {
                    // The builder arguments are: 2 channels, a 10-band pre-EQ, a 1-band MBC, no
                    // post-EQ, and the limiter in use. It is built only once per session, so later
                    // calls only change parameters inside this layout.
                    val cfg = DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        /* channels */ 2, /* preEq */ true, 10,
                        /* mbc */ true, 1, false, 0, true
                    ).build()
                    DynamicsProcessing(0, sid, cfg).also { dyn = it }
                }
                // 1) compressor (only active while normalize is on)
                val loud = enabled && normalize
                // When normalize is off the band is neutral: ratio 1, threshold 0 dB, no makeup.
                // When it is on, levels above -32 dB are compressed 4:1 and 9 dB is added back.
                val mbc = DynamicsProcessing.Mbc(true, loud, 1).apply {
                    // band 0 covers full spectrum (single-band MBC) — gentle glue
                    setBand(0, DynamicsProcessing.MbcBand(
                        true, /*cutoff Hz*/ 20000f, /*attack*/ 10f, /*release*/ 250f,
                        /*ratio*/ if (loud) 4f else 1f, /*threshold dB*/ if (loud) -32f else 0f,
                        /*kneeWidth*/ 6f, /*noiseGate*/ -90f, /*expander*/ 1f,
                        /*preGain*/ 0f, /*postGain*/ if (loud) 9f else 0f
                    ))
                }
                p.setMbcAllChannelsTo(mbc)
                // 2) pre-EQ — same 10 bands as the visual EQ
                val eqd = DynamicsProcessing.Eq(true, enabled, 10)
                for (i in 0 until 10) {
                    // map each visual band to a log-centred frequency between
                    // neighbours so UI sliders move the engine in a musical way.
                    val center = if (i == 9) 20_000f else kotlin.math.sqrt(
                        BANDS_HZ[i].toFloat() * BANDS_HZ[i + 1]
                    )
                    // Stacked knobs can exceed the ±12 dB limit. Treble 10 with superBoost adds
                    // 13.5 dB to bands 7–9, so gains are clamped here.
                    val gainDb = if (enabled) g[i].coerceIn(-12f, 12f) else 0f
                    eqd.setBand(i, DynamicsProcessing.EqBand(true, center, gainDb))
                }
                p.setPreEqAllChannelsTo(eqd)
                // 3) Per-channel input gain for balance + headroom for the EQ peaks
                val make = if (enabled) -(g.maxOrNull() ?: 0f).coerceAtLeast(0f) * 0.5f else 0f
                // Channel 0 is left and channel 1 is right, since the config uses two channels.
                // Balance attenuates the opposite side by up to 12 dB: balance 0.5 leaves the
                // right channel alone and lowers the left by 6 dB.
                p.setInputGainbyChannel(0, make + (if (enabled && balance > 0f) -balance * 12f else 0f))
                p.setInputGainbyChannel(1, make + (if (enabled && balance < 0f) balance * 12f else 0f))
                // 4) Limiter — protects against the digital ceiling once boosted
                val limiter = enabled && (boostDb > 0 || normalize || superBoost ||
                        (g.maxOrNull() ?: 0f) > 3f)
                // The limiter has a 1 ms attack, a 60 ms release and a 10:1 ratio at -1 dB. It
                // engages only with boost, normalize, superBoost or any band above 3 dB.
                p.setLimiterAllChannelsTo(DynamicsProcessing.Limiter(
                    true, limiter, 0, 1f, 60f, 10f, -1f, 0f
                ))
                p.setEnabled(enabled)
            } else {
                // ── Legacy band EQ (fallback when DynamicsProcessing is unavailable) ──
                val e = eq ?: Equalizer(0, sid).also { eq = it }
                val bands = e.numberOfBands.toInt()
                val lvl = e.bandLevelRange
                for (i in 0 until bands) {
                    // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz. Band levels
                    // are in millibels, which is why gains are scaled by 100 and clamped to
                    // bandLevelRange.
                    val cHz = e.getCenterFreq(i.toShort()) / 1000f
                    // nearest visual band on a log scale
                    val idx = BANDS_HZ.indices.minByOrNull { kotlin.math.abs(kotlin.math.ln(BANDS_HZ[it] / cHz)) }
                    e.setBandLevel(i.toShort(), (g[idx ?: 0] * 100).toInt().coerceIn(lvl[0].toInt(), lvl[1].toInt()).toShort())
                }
                e.enabled = enabled
            }
        }.onFailure {
            // A failure here is taken to come from DynamicsProcessing: the flag is set, the
            // half-built effect is released, and apply() runs once more down the Equalizer branch.
            // The early return stops this call from also configuring the other effects twice.
            // dpFailed is never cleared, not even by release(), so the fallback then holds for the
            // life of the object.
            if (!dpFailed && Build.VERSION.SDK_INT >= 28) {
                dpFailed = true
                runCatching { (dyn as? AudioEffect)?.release() }
                dyn = null
                Log.w("NorletiaFx", "DynamicsProcessing failed: $it")
                apply()
                return
            }
        }
        Log.i("NorletiaFx", "apply session=$sid on=$enabled eq=${eq != null || dyn != null} bass=$bass boost=$boostDb sur=$surround")

        // ── Classic loudness (output boost) ──
        runCatching {
            val l = le ?: LoudnessEnhancer(sid).also { le = it }
            // Target gain is in millibels. Boost is capped at 15 dB with clarity and 12 dB
            // without, giving 1500 or 1200 mB. kLoud 10 with superBoost gives 10·80·1.5 = 1200 mB,
            // and the larger of the two wins.
            val target = maxOf(boostDb.coerceAtMost(if (clarity) 15 else 12) * 100, (kLoud * 80 * s).toInt())
            l.setTargetGain(if (enabled) target else 0)
            l.setEnabled(enabled && target > 0)
        }
        // ── Bass body ──
        runCatching {
            val b = bb ?: BassBoost(0, sid).also { bb = it }
            // superBoost scales strength by 1.5 but caps it at 1000, so 800 becomes 1000, not
            // 1200.
            if (b.strengthSupported) b.setStrength((bass * s).toInt().coerceAtMost(1000).toShort())
            b.enabled = enabled && bass > 0
        }
        // ── Virtualizer composes the Surround preset + raw Surround knob ──
        val sp = SURROUNDS[surPreset.coerceIn(0, SURROUNDS.size - 1)]
        // The Virtualizer takes whichever is stronger: the Surround knob or the preset's width.
        val virt = maxOf(surround, sp.virt)
        runCatching {
            val v = vz ?: Virtualizer(0, sid).also { vz = it }
            if (v.strengthSupported) v.setStrength(virt.toShort())
            v.enabled = enabled && virt > 0
        }
        // ── Environmental reverb follows the Surround preset (the 3D "space") ──
        runCatching {
            val e = env ?: try {
                EnvironmentalReverb(0, sid).also { env = it }
            } catch (_: Throwable) { return@runCatching }
            // Anything at or below -9000 mB counts as no room, so "Off" and "3D Wide" (-9600)
            // disable the reverb instead of loading it.
            if (enabled && sp.room > -9000) {
                e.roomLevel = sp.room.toShort()
                e.roomHFLevel = sp.roomHf.toShort()
                e.decayTime = sp.decay
                e.decayHFRatio = sp.decayHf.toShort()
                e.reflectionsLevel = sp.refl.toShort()
                e.reflectionsDelay = sp.reflDelay
                e.reverbLevel = sp.rev.toShort()
                e.reverbDelay = sp.revDelay
                e.diffusion = sp.diff.toShort()
                e.density = sp.dens.toShort()
                e.enabled = true
            } else runCatching { env?.enabled = false }
        }
        // ── Preset reverb (see REVERBS) ──
        runCatching {
            val p = prv ?: PresetReverb(0, sid).also { prv = it }
            // The reverb index 0..6 is passed directly as the PresetReverb preset, in the order of
            // REVERBS.
            p.preset = reverb.toShort()
            p.enabled = enabled && reverb > 0
        }
    }
}
