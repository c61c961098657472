/*
 * Holds the pro player's audio and display settings: ten-band equalizer presets, surround presets
 * pairing a virtualizer strength with environmental-reverb parameters, color themes, layouts, and
 * a feature list built from those tables. mapToBands turns the ten gains into millibel levels for
 * whatever band centers a device reports. clampSurround bounds every reverb field to a fixed
 * range. load and save move a Settings value to and from one private SharedPreferences file,
 * storing gains as a comma-separated string. Both swallow exceptions, and load then falls back to
 * default Settings.
 */
package com.norletia.pro.music

import android.content.Context
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pro audio and player settings: 10-band EQ presets, surround (virtualizer +
 * environmental reverb) presets, themes, layouts, the feature list and the
 * persisted [Settings].
 */
object MusicPro {
    const val AD_FREE = true

    /** 10 bands, Hz. */
    val BANDS_HZ = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
    /**
     * These are the bounds clampDb applies, so every gain that passes through encodeGains or
     * decodeGains ends up within ±12 dB.
     */
    const val BAND_MIN_DB = -12f
    const val BAND_MAX_DB = 12f

    /**
     * Upper cutoff of each band: the geometric mean of its center and the next one;
     * the last band ends at 20 kHz.
     */
    fun bandCutoffs(): FloatArray {
        val n = BANDS_HZ.size
        // Band 0 ends at sqrt(31 × 62) ≈ 43.8 Hz. The 16 kHz band has no next center, so it takes
        // the fixed 20 kHz.
        return FloatArray(n) { i ->
            if (i == BANDS_HZ.size - 1) 20000f
            else sqrt(BANDS_HZ[i].toFloat() * BANDS_HZ[i + 1])
        }
    }

    /**
     * Maps the 10 [gainsDb] onto the device's band centers [deviceCentersHz]: per device
     * center, interpolate the two surrounding band gains over ln(Hz), with the center
     * clamped to the 31 Hz – 16 kHz range. Result in millibels, clamped to
     * [minMb, maxMb]; a size mismatch of [gainsDb] gives 0 for every device band.
     */
    fun mapToBands(gainsDb: List<Float>, deviceCentersHz: List<Float>, minMb: Int, maxMb: Int): List<Int> {
        // This returns a zero per device band rather than throwing, so the result always has the
        // size of deviceCentersHz.
        if (gainsDb.size != BANDS_HZ.size) return deviceCentersHz.map { 0 }
        // Natural logs make the interpolation linear in octaves, not in Hz.
        val logs = BANDS_HZ.map { ln(it.toDouble()) }
        return deviceCentersHz.map { hz ->
            val h = hz.coerceIn(BANDS_HZ.first().toFloat(), BANDS_HZ.last().toFloat()).toDouble()
            val lh = ln(h)
            var i = 0
            // The scan stops at index 8, so i + 1 is always a valid band. It finds the first pair
            // whose upper center is at or above the device center.
            while (i < logs.size - 2 && lh > logs[i + 1]) i++
            val t = ((lh - logs[i]) / (logs[i + 1] - logs[i])).coerceIn(0.0, 1.0)
            // Example with Rock at 3000 Hz: i stops at 6 (2 kHz), t = ln(1.5)/ln(2) ≈ 0.585, db =
            // 1.5 + 1.5 × 0.585 ≈ 2.38, giving 238 mB before clamping.
            val db = gainsDb[i] + (gainsDb[i + 1] - gainsDb[i]) * t
            (db * 100).roundToInt().coerceIn(minMb, maxMb)
        }
    }

    fun clampDb(v: Float) = v.coerceIn(BAND_MIN_DB, BAND_MAX_DB)

    /**
     * gainsDb holds one dB value per entry of BANDS_HZ, in the same order.
     */
    data class EqPreset(val name: String, val gainsDb: List<Float>)

    /**
     * Every preset has ten gains, all between -6 and +9 dB, so clampDb leaves them unchanged.
     */
    val PRESETS = listOf(
        EqPreset("Flat", listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        EqPreset("Norletia Signature", listOf(4f, 3f, 1.5f, 0f, -1f, 0f, 1.5f, 3f, 3.5f, 3f)),
        EqPreset("Bass Boost", listOf(7f, 6f, 4.5f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
        EqPreset("Deep Bass", listOf(9f, 8f, 5f, 1f, -1f, -1f, 0f, 0f, 0f, 0f)),
        EqPreset("Treble Boost", listOf(0f, 0f, 0f, 0f, 0f, 1f, 3f, 5f, 6f, 6.5f)),
        EqPreset("Vocal", listOf(-2f, -2f, -1f, 1f, 3.5f, 4f, 3.5f, 2f, 0f, -1f)),
        EqPreset("Pop", listOf(-1f, 1f, 3f, 4f, 3f, 0f, -1f, -1f, 1f, 2f)),
        EqPreset("Rock", listOf(5f, 4f, 2f, -1f, -2f, -1f, 1.5f, 3f, 4f, 4.5f)),
        EqPreset("Hip-Hop", listOf(6f, 5f, 2f, 3f, -1f, -1f, 1f, -1f, 2f, 3f)),
        EqPreset("EDM", listOf(6f, 5f, 2f, 0f, -2f, 1f, 0f, 2f, 5f, 5f)),
        EqPreset("Jazz", listOf(3f, 2f, 1f, 2f, -1.5f, -1.5f, 0f, 1.5f, 3f, 3.5f)),
        EqPreset("Classical", listOf(4f, 3f, 2f, 1f, -1f, -1f, 0f, 2f, 3f, 4f)),
        EqPreset("Acoustic", listOf(3.5f, 3f, 2f, 1f, 1.5f, 1f, 2f, 3f, 2.5f, 2f)),
        EqPreset("Bollywood", listOf(4f, 3.5f, 2f, 0f, 1f, 2.5f, 3f, 2f, 2.5f, 3f)),
        EqPreset("Night (soft)", listOf(-2f, -1f, 0f, 1f, 2f, 2f, 1f, -1f, -3f, -4f)),
        EqPreset("Headphones", listOf(3f, 2.5f, 1f, 0f, -0.5f, 0f, 1f, 2f, 3f, 2f)),
        EqPreset("Small speaker", listOf(-6f, -4f, 0f, 2f, 3f, 3f, 2f, 2f, 1f, 0f))
    )

    // ─── premium surround / 3D sound (real platform effect params) ─────────────────

    /** Virtualizer 0..1000 + Environmental-reverb fields (millibel; decay ms; HF ratio ‰). */
    data class Surround(
        val name: String,
        val virtualizer: Int,          // android.media.audiofx.Virtualizer (0..1000)
        val roomLevel: Int,            // EnvReverb ROOM_LEVEL mB (-9000..0)
        val roomHfLevel: Int,          // ROOM_HF_LEVEL mB
        val decayMs: Int,              // DECAY_TIME ms
        val decayHfRatio: Int,         // DECAY_HF_RATIO ‰
        val reflectionsLevel: Int,     // REFLECTIONS_LEVEL mB
        val reflectionsDelayMs: Int,   // REFLECTIONS_DELAY ms
        val reverbLevel: Int,          // REVERB_LEVEL mB
        val reverbDelayMs: Int,        // REVERB_DELAY ms
        val diffusion: Int,            // DIFFUSION ‰
        val density: Int               // DENSITY ‰
    ) {
        // Off and 3D Wide store -9600 mB, so they read as reverb off. After clampSurround raises
        // that to -9000, they still read as off.
        val reverbOn get() = roomLevel > -9000
    }

    /**
     * Values are positional in constructor order. Index 0 is the default for Settings.surround and
     * is left out of the feature text.
     */
    val SURROUND = listOf(
        Surround("Off", 0,
            -9600, 0, 1000, 500, -9600, 0, -9600, 0, 1000, 1000),
        Surround("3D Wide", 800,
            -9600, 0, 1000, 500, -9600, 0, -9600, 0, 1000, 1000),
        Surround("Room", 500,
            -1000, -600, 400, 830, -1600, 2, -1100, 3, 1000, 1000),
        Surround("Studio", 600,
            -1200, -300, 900, 900, -1300, 5, -1000, 10, 1000, 1000),
        Surround("Concert hall", 700,
            -1000, -500, 3000, 700, -2200, 20, -800, 30, 1000, 1000),
        Surround("Stadium", 850,
            -1000, -700, 6500, 500, -2400, 50, -600, 60, 900, 900),
        Surround("Cinema 3D", 1000,
            -900, -400, 2200, 800, -1800, 15, -700, 25, 1000, 1000)
    )

    // ─── premium themes ────────────────────────────────────────────────────────────
    data class Theme(val name: String, val top: Long, val bottom: Long, val accent: Long)
    /**
     * Each color is a 32-bit value whose top byte is FF.
     */
    val THEMES = listOf(
        Theme("Norletia Night", 0xFF0B2545, 0xFF02060E, 0xFF4FC3F7),
        Theme("Sunset", 0xFFFF7E5F, 0xFF3A0F2E, 0xFFFFD166),
        Theme("Aurora", 0xFF0F9B8E, 0xFF0B1E3F, 0xFF7CFFCB),
        Theme("Royal Purple", 0xFF5B2A86, 0xFF14051F, 0xFFE0AAFF),
        Theme("Crimson", 0xFFB31217, 0xFF1A0003, 0xFFFF8A80),
        Theme("Ocean", 0xFF2193B0, 0xFF06283D, 0xFFB3E5FC),
        Theme("Gold", 0xFF8E6E1E, 0xFF1C1405, 0xFFFFE082),
        Theme("Mono", 0xFF3A3A3A, 0xFF000000, 0xFFFFFFFF)
    )
    /**
     * This returns null for the default -1 or any out-of-range stored index.
     */
    fun theme(i: Int) = THEMES.getOrNull(i)

    // ─── custom player layouts ─────────────────────────────────────────────────────
    enum class Layout(val label: String) { CLASSIC("Classic"), COMPACT("Compact"), VINYL("Vinyl"), MINIMAL("Minimal") }
    /**
     * It matches the enum constant name that save writes. A null or unknown name falls back to
     * CLASSIC.
     */
    fun layout(name: String?) = Layout.values().find { it.name == name } ?: Layout.CLASSIC

    // ─── feature list ──────────────────────────────────────────────────────────────
    data class ProFeature(val title: String, val detail: String)
    /**
     * Detail strings are built when the object initializes, so the counts and names follow any
     * edits to THEMES, PRESETS, SURROUND and Layout.
     */
    val FEATURES = listOf(
        ProFeature("Premium Theme Pack", "${THEMES.size} player themes"),
        ProFeature("Custom Player Layouts", Layout.values().joinToString(" · ") { it.label }),
        ProFeature("Premium Widgets", "Home-screen widget: art, title, play/pause, next, previous"),
        ProFeature("Ad-Free Playback", "No ads anywhere in the player"),
        ProFeature("Immersive 3D Surround", "Virtualizer + environmental reverb: ${SURROUND.drop(1).joinToString(", ") { it.name }}"),
        ProFeature("Exclusive Equalizer Presets", "${PRESETS.size} named presets"),
        ProFeature("10-Band Advanced Equalizer", "31 Hz – 16 kHz, ±12 dB (DynamicsProcessing on Android 9+)"),
        ProFeature("Max Volume Booster", "Up to +12 dB (LoudnessEnhancer)"),
        ProFeature("All Future Pro Features", "Included automatically — no paywall, no subscription")
    )

    // ─── persisted settings ────────────────────────────────────────────────────────
    data class Settings(
        val theme: Int = -1,                  // -1 = no theme selected
        val layout: Layout = Layout.CLASSIC,
        val eqOn: Boolean = false,
        val eqName: String = "Flat",
        val gains: List<Float> = List(10) { 0f },
        val boostDb: Int = 0,             // legacy; used for boostPct when that key is not stored
        val boostWarned: Boolean = false,
        val surround: Int = 0,            // index into SURROUND
        val clarityMax: Boolean = false,
        val boostPct: Int = 100           // 100..300 %
    )
    const val BOOST_MAX_DB = 12
    const val BOOST_WARN_DB = 1
    /**
     * This gives the amplitude ratio 10^(dB/20): +6 dB ≈ 1.995 and -12 dB ≈ 0.251.
     */
    fun dbToLinear(db: Float) = 10.0.pow((db / 20.0f).toDouble()).toFloat()
    const val PREFS = "music_pro"
    /**
     * A stored boost of 15, which load allows, still caps at 12 and gives 1200 mB. Negative values
     * give 0.
     */
    fun boostMb(db: Int) = db.coerceIn(0, BOOST_MAX_DB) * 100
    /**
     * Only the numeric fields are bounded; the name is kept. For example, Off's -9600 room and
     * reverb levels become -9000.
     */
    fun clampSurround(s: Surround) = s.copy(
        virtualizer = s.virtualizer.coerceIn(0, 1000),
        roomLevel = s.roomLevel.coerceIn(-9000, 0),
        roomHfLevel = s.roomHfLevel.coerceIn(-9000, 0),
        decayMs = s.decayMs.coerceIn(100, 20000),
        decayHfRatio = s.decayHfRatio.coerceIn(100, 2000),
        reflectionsLevel = s.reflectionsLevel.coerceIn(-9000, 1000),
        reflectionsDelayMs = s.reflectionsDelayMs.coerceIn(0, 300),
        reverbLevel = s.reverbLevel.coerceIn(-9000, 2000),
        reverbDelayMs = s.reverbDelayMs.coerceIn(0, 100),
        diffusion = s.diffusion.coerceIn(0, 1000),
        density = s.density.coerceIn(0, 1000)
    )
    /**
     * Locale.US keeps the decimal point a '.', so it never collides with the ',' separator. For
     * example, [3.5, 13] encodes as "3.5,12.0". The count is not checked here.
     */
    fun encodeGains(g: List<Float>) = g.joinToString(",") { "%.1f".format(Locale.US, clampDb(it)) }
    fun decodeGains(s: String?): List<Float> {
        // A null input becomes an empty string. Unparseable pieces are dropped, so "1,x,2" yields
        // two values, and any count other than ten resets every band to flat.
        val v = s.orEmpty().split(',').mapNotNull { it.trim().toFloatOrNull() }.map { clampDb(it) }
        return if (v.size == 10) v else List(10) { 0f }
    }
    /**
     * Any exception while reading, such as a key stored with a different type, makes load return a
     * default Settings.
     */
    fun load(ctx: Context): Settings = runCatching {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Surround and the boost values are clamped here rather than in save. When no boostPct key
        // exists, that value is derived from the raw legacy "boost" integer, not from the clamped
        // boostDb.
        Settings(
            theme = sp.getInt("theme", -1),
            layout = layout(sp.getString("layout", null)),
            eqOn = sp.getBoolean("eqOn", false),
            eqName = sp.getString("eqName", "Flat") ?: "Flat",
            gains = decodeGains(sp.getString("gains", null)),
            boostDb = sp.getInt("boost", 0).coerceIn(0, 15),
            boostWarned = sp.getBoolean("boostWarned", false),
            surround = sp.getInt("surround", 0).coerceIn(0, SURROUND.size - 1),
            clarityMax = sp.getBoolean("clarityMax", false),
            boostPct = if (sp.contains("boostPct")) sp.getInt("boostPct", 100).coerceIn(100, 300)
                       else ClarityMax.dbToPct(sp.getInt("boost", 0).toFloat())
        )
    }.getOrDefault(Settings())
    fun save(ctx: Context, s: Settings) {
        runCatching {
            // All fields go into one editor and are written with apply(), which persists in the
            // background. Errors are ignored, and values are stored without clamping, except
            // gains, which encodeGains clamps.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("theme", s.theme).putString("layout", s.layout.name)
                .putBoolean("eqOn", s.eqOn).putString("eqName", s.eqName)
                .putString("gains", encodeGains(s.gains)).putInt("boost", s.boostDb)
                .putBoolean("boostWarned", s.boostWarned).putInt("surround", s.surround)
                .putBoolean("clarityMax", s.clarityMax).putInt("boostPct", s.boostPct)
                .apply()
        }
    }
}
