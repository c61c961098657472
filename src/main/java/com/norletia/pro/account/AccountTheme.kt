package com.norletia.pro.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import com.norletia.pro.ui.theme.NavGlass
import com.norletia.pro.ui.theme.TrendingPalette
import com.norletia.pro.ui.theme.contrastRatio

/**
 * Colors for the account UI, derived from the same translucent glass
 * ([NavGlass]) so it adapts to the current palette.
 *
 * The sign-in button gets a gradient plus an ink color that is readable on it.
 */
internal object AccountTheme {

    /** Solid panel color = the second color of the composited glass. */
    fun panelColor(p: TrendingPalette): Color = NavGlass.composite(p)[1]

    /** The ink color that contrasts best with [bg] (near-black vs white). */
    private fun onColor(bg: Color): Color =
        if (contrastRatio(Color(0xFF111827), bg) >= contrastRatio(Color.White, bg)) Color(0xFF111827) else Color.White

    /** A palette-derived accent that is readable on the panel.
     *  Walk deep → primary → bright → secondary and take the first whose
     *  contrast vs the panel is ≥ 3.0 (WCAG non-text threshold). Otherwise
     *  walk the deep color toward white/black until it clears 3.0. */
    fun accentFor(p: TrendingPalette): Color {
        val panel = panelColor(p)
        for (c in listOf(p.deep, p.primary, p.bright, p.secondary)) {
            // Alpha is forced to 1 so the returned accent is exactly the color that was tested.
            val opaque = c.copy(alpha = 1f)
            if (contrastRatio(opaque, panel) >= 3.0) return opaque
        }
        // No palette color reads on this panel → go lighter/darker until it does.
        val towardWhite = contrastRatio(Color.White, panel) > contrastRatio(Color.Black, panel)
        val base = p.deep.copy(alpha = 1f)
        // Mixes in 10% more per step; for example, i = 3 is 30% of the way from deep. Step 10 is
        // the pure extreme.
        for (i in 1..10) {
            val cand = lerp(base, if (towardWhite) Color.White else Color.Black, i / 10f)
            if (contrastRatio(cand, panel) >= 3.0) return cand
        }
        // Reached only when even the pure extreme is below 3.0; it is still the most contrast
        // available.
        return if (towardWhite) Color.White else Color.Black
    }

    fun colors(p: TrendingPalette): Colors {
        val panel = panelColor(p)
        val ink = NavGlass.ink(p)
        val accent = accentFor(p)
        // onAccent is chosen against the final accent, so it stays readable on whichever fallback
        // was picked.
        return Colors(
            panel = panel,
            ink = ink,
            inkMuted = NavGlass.inkMuted(p),
            accent = accent,
            onAccent = onColor(accent),
            fieldBorder = ink.copy(alpha = 0.45f),
        )
    }

    /** Apply the translucent glass fill + sheen + hairline border of
     *  [NavGlass] onto a pane. */
    fun Modifier.accountGlass(p: TrendingPalette, shape: Shape): Modifier =
        this
            .clip(shape)
            .background(NavGlass.base(p))
            .background(NavGlass.fill(p))
            .background(NavGlass.sheen)
            .border(1.dp, NavGlass.border, shape)

    /** The sign-in gradient ends (primary -> deep). If neither white nor
     *  near-black reaches 4.5:1 on both ends, both ends are darkened step by
     *  step until white does; failing that, they are darkened by 75%. */
    fun signInEnds(p: TrendingPalette): Pair<Color, Color> {
        val a = p.primary.copy(alpha = 1f)
        val b = p.deep.copy(alpha = 1f)
        if (readable(Color.White, a, b) || readable(Color(0xFF111827), a, b)) return a to b
        for (step in 1..12) {
            // Darkens by 6% per step, from 6% at step 1 to 72% at step 12. Only white is tried,
            // since darkening moves the ends toward it.
            val t = 0.06f * step
            val aa = lerp(a, Color.Black, t)
            val bb = lerp(b, Color.Black, t)
            if (readable(Color.White, aa, bb)) return aa to bb
        }
        // Reached only if step 12 still fails; 75% is past the last step.
        return lerp(a, Color.Black, 0.75f) to lerp(b, Color.Black, 0.75f)
    }

    /**
     * The worse end decides, so the ink must reach 4.5:1 across the whole gradient.
     */
    private fun readable(ink: Color, a: Color, b: Color): Boolean =
        minOf(contrastRatio(ink, a), contrastRatio(ink, b)) >= 4.5

    fun signInBrush(p: TrendingPalette): Brush {
        val (a, b) = signInEnds(p)
        return Brush.horizontalGradient(listOf(a, b))
    }

    /**
     * Recomputes the same ends as signInBrush so the ink matches the drawn gradient. It takes the
     * ink with the better worst-case contrast, and a tie goes to white.
     */
    fun signInInk(p: TrendingPalette): Color {
        val (a, b) = signInEnds(p)
        val white = minOf(contrastRatio(Color.White, a), contrastRatio(Color.White, b))
        val dark = minOf(contrastRatio(Color(0xFF111827), a), contrastRatio(Color(0xFF111827), b))
        return if (white >= dark) Color.White else Color(0xFF111827)
    }

    data class Colors(
        val panel: Color,
        val ink: Color,
        val inkMuted: Color,
        val accent: Color,     // readable on the panel (surface text, links)
        val onAccent: Color,   // readable ON the accent (filled buttons / checkbox check)
        val fieldBorder: Color,
    )
}
