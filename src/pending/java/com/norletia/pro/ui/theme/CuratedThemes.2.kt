package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Builds one curated palette from its gradient stops and accent colors. */
fun curated(
    id: String, name: String, category: String, dark: Boolean, motif: String,
    top: Color, mid: Color, bottom: Color,
    primary: Color, secondary: Color, deep: Color, bright: Color, glow: Color,
): TrendingPalette {
    // Light themes get the dark navy ink and dark themes the near-white one. ensureReadable later
    // corrects both text colors against the backgrounds.
    val ink = if (dark) Color(0xFFF4F7FF) else Color(0xFF0A1F3D)
    return TrendingPalette(
        id, primary, secondary, deep, bright, top, mid, bottom,
        lerp(bright, Color.White, if (dark) 0.15f else 0.20f),
        primary,
        lerp(primary, deep, 0.6f),
        lerp(deep, Color.Black, 0.4f),
        glow,
        bright.copy(alpha = if (dark) 0.6f else 0.7f),
        primary.copy(alpha = if (dark) 0.40f else 0.25f),
        if (dark) bright else deep,
        if (dark) top else lerp(top, Color.White, 0.50f),
        if (dark) mid else lerp(top, Color.White, 0.75f),
        // Text inks: primary, then muted (ink blended toward the mid stop).
        ink,
        lerp(ink, mid, 0.35f),
        dark, motif, name = name, category = category,
    )
}

/**
 * Safety net applied to the final text colors so they reach [min] contrast
 * against every background the theme can show. It steps the ink toward white
 * (dark themes) or black (light themes) until the contrast passes, at most 30
 * steps.
 */
fun ensureReadable(p: TrendingPalette, min: Double = 4.5): TrendingPalette {
    // navy and navyLight are checked too, because text can sit on them as well as on the gradient.
    val bgs = listOf(p.gradientTop, p.gradientMid, p.gradientBottom, p.navy, p.navyLight)
    val push = if (p.isDark) Color.White else Color.Black
    fun fix(c: Color): Color {
        // The ink is made opaque first, so contrast is measured on the solid color. A translucent
        // ink always comes back opaque.
        var out = c.copy(alpha = 1f)
        // Each step closes 10% of the remaining gap to white or black. After 30 steps about 4%
        // (0.9^30) is left, so the result can still fall short of min and is returned anyway.
        repeat(30) {
            val worst = bgs.minOf { contrastRatio(out, it) }
            if (worst >= min) return out
            out = lerp(out, push, 0.1f)
        }
        return out
    }
    // Only the two text colors change. Backgrounds and accents are left untouched.
    return p.copy(textPrimary = fix(p.textPrimary), textMuted = fix(p.textMuted))
}

/**
 * Exact worst-case WCAG ratio of [fg] against the theme's backgrounds
 * (the three gradient stops plus navy and navyLight) -- no adjustment, no
 * rounding, no mutation.
 */
fun minContrastOnTheme(p: TrendingPalette, fg: Color): Double =
    listOf(p.gradientTop, p.gradientMid, p.gradientBottom, p.navy, p.navyLight)
        .minOf { contrastRatio(fg, it) }
