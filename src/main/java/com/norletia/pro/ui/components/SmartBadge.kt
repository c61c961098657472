package com.norletia.pro.ui.components

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A single compact floating badge that expands to an explanation: what mode was
 * detected, what was remembered, and what was protected.
 */
object SmartBadge {
    /**
     * Saved positions are stored under these names, so renaming them loses them.
     */
    const val PREFS = "norletia_float_sizes"     // prefs file holding the badge position
    const val KX = "smart_badge_x"
    const val KY = "smart_badge_y"
    /**
     * Values are in dp and are multiplied by density before use.
     */
    const val EDGE_DP = 6f
    const val DEFAULT_TOP_DP = 70f

    /** Best-effort mode detector — read-only signal, no page access. */
    fun detect(url: String?, reel: Boolean, app: Boolean): String = when {
        reel -> "Video"
        // Check order matters: the reel flag wins outright, and a video-looking URL beats both the
        // app flag and the search test.
        url == null -> "Page"
        Regex("youtube\\.com|youtu\\.be|vimeo|dailymotion|/watch|\\.mp4", RegexOption.IGNORE_CASE)
            .containsMatchIn(url) -> "Video"
        app -> "App-like"
        url.contains("google.", true) && url.contains("/search", true) -> "Search"
        else -> "Page"
    }

    /** The collapsed label, e.g. “✦ 🧠 🛡 12 ·”. */
    fun compact(blocked: Int, hidden: Boolean): String =
        "\u2726 \uD83E\uDDE0 \uD83D\uDEE1" +
            (if (blocked > 0) " $blocked" else "") + (if (hidden) " \u00b7" else "")

    /** The expanded receipt. */
    fun lines(detect: String, memory: Int, blocked: Int, thirdParty: Int, hidden: Boolean): List<String> = listOf(
        "Smart Detect: $detect",
        "Memory: $memory smart choices remembered (on this phone only)",
        "Privacy: $blocked blocked \u00b7 $thirdParty third-party hosts" +
            if (hidden) " \u00b7 presence hidden" else "",
    )

    /** Default anchor: right edge minus the margin, [DEFAULT_TOP_DP] from the top. */
    fun defaultPos(
        w: Float, h: Float, maxW: Float, maxH: Float, density: Float,
    ): Pair<Float, Float> =
        FloatingTools.clamp(maxW - w - EDGE_DP * density, DEFAULT_TOP_DP * density, w, h, maxW, maxH)

    /** Map a (clamped) pixel position to 0–1 fractions of the travel range (rotation/density survival). */
    fun toFrac(x: Float, y: Float, w: Float, h: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
        val c = FloatingTools.clamp(x, y, w, h, maxW, maxH)
        // Flooring the travel at 1 px avoids dividing by zero when the badge fills the space.
        val rx = (maxW - w).coerceAtLeast(1f)
        val ry = (maxH - h).coerceAtLeast(1f)
        // With maxW 1080, w 100 and x 490 inside range, travel is 980 and the fraction is 0.5, so
        // the badge keeps its relative spot after rotation.
        return (c.first / rx).coerceIn(0f, 1f) to (c.second / ry).coerceIn(0f, 1f)
    }

    /** Inverse of [toFrac], clamped against the *current* space. */
    fun fromFrac(fx: Float, fy: Float, w: Float, h: Float, maxW: Float, maxH: Float): Pair<Float, Float> =
        FloatingTools.clamp(
            fx.coerceIn(0f, 1f) * (maxW - w).coerceAtLeast(0f),
            fy.coerceIn(0f, 1f) * (maxH - h).coerceAtLeast(0f),
            w, h, maxW, maxH,
        )

    /** Which edge the expander should bias toward: true → open leftward. */
    fun openLeft(x: Float, w: Float, maxW: Float): Boolean = x + w / 2f > maxW / 2f

    /** Expanded panel opens upward when the badge center sits below 60% of the height. */
    fun openUp(y: Float, h: Float, maxH: Float): Boolean = y + h / 2f > maxH * 0.6f
}
