package com.norletia.pro.ui.menu

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.norletia.pro.ui.theme.NavGlass
import com.norletia.pro.ui.theme.TrendingPalette
import com.norletia.pro.ui.theme.contrastRatio

/**
 * Shared colour helpers for the menu's jewel-tone look: tiles, edges, shadows and jewel buttons
 * all read from here.
 */
object MenuPolish {

    // ── The edge: white, brightest at the top ────────────────────────────────

    val edge: Brush = Brush.verticalGradient(
        listOf(Color.White.copy(alpha = 0.75f), Color.White.copy(alpha = 0.12f)),
    )

    /** A white wash across the top of a jewel, fading to transparent. */
    val jewelHighlight: Brush = Brush.verticalGradient(
        listOf(Color.White.copy(alpha = 0.55f), Color.Transparent),
    )

    // ── Jewel tile ────────────────────────────────────────────────────────────

    /**
     * Overlay alphas for a tile, as (top, bottom). Stronger when the palette takes dark ink.
     */
    fun tileAlphas(darkInk: Boolean): Pair<Float, Float> =
        if (darkInk) 0.30f to 0.10f else 0.10f to 0.04f

    /** The overlay colour for a tile: white when the palette takes dark ink, else the palette's `deep`. */
    fun tileOverlay(p: TrendingPalette): Color = if (NavGlass.darkInk(p)) Color.White else p.deep

    /** The overlay wash over a tile, top to bottom, using the alphas from [tileAlphas]. */
    fun tile(p: TrendingPalette): Brush {
        // Keep these alphas and this overlay in step with tileComposite, which repeats the same
        // steps to work out the colours a tile shows.
        val (top, bottom) = tileAlphas(NavGlass.darkInk(p))
        val tint = tileOverlay(p)
        return Brush.verticalGradient(listOf(tint.copy(alpha = top), tint.copy(alpha = bottom)))
    }

    /** Palette-tinted shadow colour for jewel chips. */
    fun shadow(p: TrendingPalette): Color = p.deep.copy(alpha = 0.3f)

    /**
     * The light jewel-tone gradient for in-menu buttons: the palette's `primary` and `deep`,
     * each lifted towards white.
     */
    fun jewel(p: TrendingPalette): Brush = Brush.linearGradient(
        listOf(
            lerp(p.primary, Color.White, 0.55f),
            lerp(p.deep, Color.White, 0.35f),
        ),
    )

    /**
     * Ink for [jewel]: the dark ink or white, whichever has the better worst-case contrast
     * against both ends of the gradient.
     */
    fun jewelInk(p: TrendingPalette): Color {
        // These stops must match the ones jewel draws, or the ink is chosen against colours that
        // are never shown.
        val stops = listOf(
            lerp(p.primary, Color.White, 0.55f),
            lerp(p.deep, Color.White, 0.35f),
        )
        val dark = Color(0xFF1B1F2A)
        // Each ink is scored by its weaker end of the gradient, so one pale stop can't hide poor
        // contrast at the other.
        val darkContrast = stops.minOf { contrastRatio(dark, it) }
        val lightContrast = stops.minOf { contrastRatio(Color.White, it) }
        // On a tie the dark ink wins.
        return if (darkContrast >= lightContrast) dark else Color.White
    }

    // ── Tile compositing helpers ──────────────────────────────────────────────

    /**
     * The colours a tile ends up showing: each of the glass composite colours lifted towards
     * white by the chip's alpha, then mixed with the tile overlay at its top and bottom alphas.
     */
    fun tileComposite(p: TrendingPalette): List<Color> {
        val (top, bottom) = tileAlphas(NavGlass.darkInk(p))
        val tint = tileOverlay(p)
        // Each composite colour gives two results, one for the top alpha and one for the bottom,
        // so three composite colours give six entries.
        return NavGlass.composite(p)
            .map { lerp(it, Color.White, NavGlass.chip.alpha) } // lift by the chip's white alpha
            .flatMap { bg -> listOf(lerp(bg, tint, top), lerp(bg, tint, bottom)) }
    }
}
