package com.norletia.pro.music

import android.content.Context
import android.media.AudioManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hearing health. Measures media listening time and time at or above 80 %
 * stream volume; after 60 loud minutes a day it returns a one-time nudge
 * message. It never changes the volume itself.
 */
object HearingGuard {
    /**
     * Local date, recomputed on every read, so the counters start from zero each new day.
     * Locale.US keeps the digits ASCII.
     */
    private val day: String
        get() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** Minutes of loud listening recorded today. */
    fun loudMinutesToday(ctx: Context): Int =
        (toolPrefs(ctx).getLong("loud_$day", 0L) / 60_000L).toInt()

    /** Total (any volume) minutes today. */
    fun minutesToday(ctx: Context): Int =
        (toolPrefs(ctx).getLong("hear_$day", 0L) / 60_000L).toInt()

    /**
     * Accumulates [stepMs] of listening and, if >= 80 % volume, of loud
     * listening. Returns a nudge message once a day when the 60-minute loud
     * line is crossed.
     */
    fun tick(ctx: Context, stepMs: Long): String? {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val vol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The floor of 1 avoids dividing by zero.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // For example, with a max of 15, 12 (0.8) is loud and 11 (0.73) is not.
        val loud = vol.toFloat() / max >= 0.8f
        val p = toolPrefs(ctx)
        // The day is read once so both increments land under the same date.
        val d = day
        val edit = p.edit()
            .putLong("hear_$d", p.getLong("hear_$d", 0L) + stepMs)
        if (loud) edit.putLong("loud_$d", p.getLong("loud_$d", 0L) + stepMs)
        edit.apply()
        // apply() updates the in-memory preferences at once, so this read sees the step just
        // added.
        if (loudMinutesToday(ctx) >= 60 && !p.getBoolean("warned_$d", false)) {
            // The per-day flag makes the nudge fire only once a day.
            p.edit().putBoolean("warned_$d", true).apply()
            return "Hearing protection: ${loudMinutesToday(ctx)} min at high volume " +
                "today. Lower the volume or take a break."
        }
        return null
    }
}
