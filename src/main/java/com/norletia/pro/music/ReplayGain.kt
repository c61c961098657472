package com.norletia.pro.music

import android.content.Context
import kotlin.math.pow

/** ReplayGain (track gain) — leest REPLAYGAIN_TRACK_GAIN uit de ID3-tag en past de player-
 *  volume toe (clamp op 0 dB → geen clipping). Off standaard. */
object ReplayGain {
    fun enabled(ctx: Context): Boolean = toolPrefs(ctx).getBoolean("rg", false)
    fun setEnabled(ctx: Context, on: Boolean) { toolPrefs(ctx).edit().putBoolean("rg", on).apply() }

    /** Lees REPLAYGAIN_TRACK_GAIN uit ID3-tag (null als afwezig). */
    fun readDb(ctx: Context, uri: String): Float? {
        try {
            val data = MusicLibrary.readId3(ctx, uri) ?: return null
            val s = String(data, Charsets.ISO_8859_1)
            val key = "REPLAYGAIN_TRACK_GAIN"
            val i = s.indexOf(key, ignoreCase = true)
            if (i < 0) return null
            // Only the 80 characters after the key are searched, so a dB value elsewhere in the
            // tag is ignored. "-6.5 dB" yields -6.5.
            val m = Regex("([+-]?\\d+(?:\\.\\d+)?)\\s*dB", RegexOption.IGNORE_CASE).find(s.substring(i, s.length.coerceAtMost(i + 80)))
                ?: return null
            return m.groupValues[1].toFloatOrNull()
        } catch (_: Throwable) { return null }
    }

    /** Pas toe op de player voor de huidige track. */
    fun apply(ctx: Context, uri: String?) {
        val p = MusicEngine.playerOrNull() ?: return
        if (!enabled(ctx) || uri == null) { p.volume = 1f; return }
        val db = readDb(ctx, uri)
        // Positive gain is clamped to 0 dB, so volume never exceeds 1. For example, -6 dB gives
        // about 0.50, and anything below about -26 dB stays at 0.05.
        p.volume = if (db != null) 10f.pow(db.coerceAtMost(0f) / 20f).coerceIn(0.05f, 1f) else 1f
    }
}
