/*
 * Turns player gestures and settings into concrete values: drag distances become volume,
 * brightness and seek targets, options cycle or map to ints, and times, tracks and files become
 * display strings. Everything sits in a stateless object of pure functions. Callers pass in the
 * current position, duration, view size and starting values, then apply the returned result
 * themselves. Seek-style results are clamped to the duration when it is positive, and otherwise
 * only floored at zero.
 */
package com.norletia.pro.media

import com.norletia.pro.downloads.LabelText
import java.util.Locale

/** Pure player math: gesture → target, cycle rules, formatting, mappings. */
object PlayerMath {

    /**
     * Each full 56 px of horizontal drag counts as one seek step of SEEK_STEP_MS.
     */
    const val SEEK_STEP_PX = 56f
    const val SEEK_STEP_MS = 10_000L

    /**
     * ratio is null for the three modes that take their size from the view rather than a fixed
     * ratio; declaration order is the cycling order used by nextAspect.
     */
    enum class Aspect(val label: String, val ratio: Float?) {
        FIT("Fit", null),
        FILL("Fill (stretch)", null),
        ZOOM("Zoom (crop)", null),
        R16_9("16:9", 16f / 9f),
        R4_3("4:3", 4f / 3f)
    }

    enum class Prev { RESTART, PREVIOUS_ITEM }

    enum class Orientation(val label: String) {
        AUTO("Auto-rotate"), LANDSCAPE("Lock landscape"),
        PORTRAIT("Lock portrait"), LOCKED("Lock current")
    }

    val ASPECTS: List<Aspect> = Aspect.values().toList()
    val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 3f)
    /**
     * 0 means off and -1 means end of video, as rendered by sleepLabel.
     */
    val SLEEP_MINUTES = listOf(0, 15, 30, 45, 60, 90, -1)

    /** Vertical drag (px, up = negative) → volume steps. */
    fun volumeTarget(startVol: Int, max: Int, totalDy: Float, heightPx: Float): Int {
        if (max <= 0 || heightPx <= 0f) return startVol.coerceAtLeast(0)
        // A full-height upward drag moves 1.25 times the range; e.g. start 5, max 15, dy -400 over
        // 800 px gives round(9.375)=9, so 14.
        val delta = Math.round((-totalDy / heightPx) * max * 1.25f).toInt()
        return (startVol + delta).coerceIn(0, max)
    }

    /** Vertical drag → window brightness clamp 0.05..1. */
    fun brightnessTarget(start: Float, totalDy: Float, heightPx: Float): Float {
        // Uses the same 1.25 full-height scaling, so dragging up a quarter of the height adds
        // about 0.31; the clamp keeps the value from reaching zero.
        val b = if (heightPx <= 0f) start else start + (-(totalDy / heightPx) * 1.25f)
        return b.coerceIn(0.05f, 1f)
    }

    /** Horizontal drag → seek ms (positive dx = forward). */
    fun seekTarget(baseMs: Long, totalDx: Float, durationMs: Long): Long {
        // toInt truncates toward zero, so partial steps are dropped in both directions: dx 130 is
        // 2 steps (+20 s) and dx -130 is -2.
        val steps = (totalDx / SEEK_STEP_PX).toInt()
        val target = baseMs + steps * SEEK_STEP_MS
        return if (durationMs > 0) target.coerceIn(0, durationMs) else target.coerceAtLeast(0)
    }

    fun doubleTapTarget(posMs: Long, forward: Boolean, durationMs: Long): Long {
        val t = if (forward) posMs + 10_000L else posMs - 10_000L
        return if (durationMs > 0) t.coerceIn(0, durationMs) else t.coerceAtLeast(0)
    }

    /**
     * Wraps from the last entry back to the first, so R4_3 goes to FIT.
     */
    fun nextAspect(a: Aspect): Aspect = ASPECTS[(a.ordinal + 1) % ASPECTS.size]

    fun formatTime(ms: Long): String {
        // Hours appear, unpadded, only when nonzero: 3_725_000 ms gives 1:02:05 and 125_000 gives
        // 02:05.
        if (ms <= 0) return "00:00"
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%02d:%02d".format(Locale.US, m, sec)
    }

    /** ≥3s → restart current; <3s → previous item; no previous → restart. */
    fun prevAction(posMs: Long, hasPrevious: Boolean): Prev =
        if (hasPrevious && posMs < 3000L) Prev.PREVIOUS_ITEM else Prev.RESTART

    /** Orientation option → requested orientation int (values match ActivityInfo constants). */
    fun orientationFlag(o: Orientation): Int = when (o) {
        Orientation.AUTO -> 10        // SCREEN_ORIENTATION_FULL_SENSOR
        Orientation.LANDSCAPE -> 6    // SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        Orientation.PORTRAIT -> 7     // SCREEN_ORIENTATION_SENSOR_PORTRAIT
        Orientation.LOCKED -> 14      // SCREEN_ORIENTATION_LOCKED
    }

    /** Extension → mime type, or null if not a supported sidecar. */
    fun subtitleMime(name: String?): String? {
        // Lowercasing and cutting at '?' let URLs with query strings match by extension; a null
        // name matches nothing.
        val n = (name ?: "").lowercase(Locale.ROOT).substringBefore('?')
        return when {
            n.endsWith(".srt") -> "application/x-subrip"
            n.endsWith(".vtt") || n.endsWith(".webvtt") -> "text/vtt"
            n.endsWith(".ass") || n.endsWith(".ssa") -> "text/x-ssa"
            n.endsWith(".ttml") || n.endsWith(".dfxp") || n.endsWith(".xml") -> "application/ttml+xml"
            else -> null
        }
    }

    /** "1080p · 2.5 Mbps" style label from a track format, preceded by its own label if any. */
    fun trackLabel(height: Int, bitrate: Int, language: String?, isAudio: Boolean, label: String? = null): String {
        val parts = mutableListOf<String>()
        if (!label.isNullOrBlank()) parts += LabelText.clean(label)
        if (!isAudio && height > 0) parts += "${height}p"
        // und marks an undetermined language and is skipped; the display name falls back to the
        // raw code when the locale yields none.
        if (isAudio && !language.isNullOrBlank() && language != "und") {
            val display = java.util.Locale(language).displayLanguage.ifBlank { language }
            parts += display
        }
        if (bitrate > 0) {
            // 2_500_000 becomes 2.5 Mbps; below a million the value is integer-divided, so 128_500
            // becomes 128 kbps.
            parts += if (bitrate >= 1_000_000) "%.1f Mbps".format(Locale.US, bitrate / 1_000_000.0)
            else "${bitrate / 1000} kbps"
        }
        // distinct drops a part that repeats the label, and an empty list falls back to Audio or
        // Video.
        return parts.distinct().joinToString(" · ").ifBlank { if (isAudio) "Audio" else "Video" }
    }

    fun sleepLabel(min: Int): String = when {
        min == 0 -> "Off"
        min < 0 -> "End of video"
        else -> "$min min"
    }

    fun screenshotName(title: String, posMs: Long): String {
        // Keeps only letters, digits, space, underscore and hyphen, capped at 40 chars; e.g. title
        // "My: Clip!" at 65_000 ms gives My_Clip_01-05.png.
        val safe = title.replace(Regex("[^A-Za-z0-9 _-]"), "").trim().take(40).ifBlank { "video" }
        return safe.replace(' ', '_') + "_" + formatTime(posMs).replace(':', '-') + ".png"
    }
}
