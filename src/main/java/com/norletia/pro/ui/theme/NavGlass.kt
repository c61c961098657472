/*
 * Derives a translucent glass fill, sheen and border from a TrendingPalette and picks an ink color
 * for it. composite estimates the opaque colors the glass shows by laying each fill stop over the
 * palette's gradient bottom and then adding sheen whiteness. darkInk compares contrast over those
 * colors, and ink and inkMuted follow its choice.
 */
package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object NavGlass {
    val chip: Color = Color.White.copy(alpha = 0.14f)
    val sheen: Brush = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = 0.30f),
            Color.White.copy(alpha = 0.06f),
            Color.Transparent
        )
    )

    val border: Brush = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = 0.70f),
            Color.White.copy(alpha = 0.18f)
        )
    )
    fun stops(primary: Color, deep: Color): List<Color> = listOf(
        primary.copy(alpha = 0.34f),
        lerp(primary, deep, 0.5f).copy(alpha = 0.28f),
        deep.copy(alpha = 0.22f)
    )

    fun fill(p: TrendingPalette): Brush =
        Brush.verticalGradient(stops(p.primary, p.deep))

    fun base(p: TrendingPalette): Color = p.gradientBottom

    // Picks dark ink when its worst-case contrast over the glass beats white's.
    fun darkInk(p: TrendingPalette): Boolean {
        val composites = composite(p)
        val darkMin = composites.minOf { contrastRatio(Color(0xFF1B1F2A), it) }
        val whiteMin = composites.minOf { contrastRatio(Color.White, it) }
        // Ties go to dark ink.
        return darkMin >= whiteMin
    }

    fun ink(p: TrendingPalette): Color =
        if (darkInk(p)) Color(0xFF1B1F2A) else Color.White

    fun inkMuted(p: TrendingPalette): Color =
        if (darkInk(p)) Color(0xFF2E3442) else Color.White.copy(alpha = 0.92f)

    fun composite(p: TrendingPalette): List<Color> {
        val base = base(p)
        val washes = stops(p.primary, p.deep)
        // These weights match the three sheen alphas in order (0.30, 0.06, transparent), so the
        // sheen is approximated as a blend toward white.
        val wByDepth = listOf(0.30f, 0.06f, 0.0f)
        return washes.mapIndexed { i, wash ->
            val onBase = lerp(base, wash.copy(alpha = 1f), wash.alpha)
            lerp(onBase, Color.White, wByDepth[i])
        }
    }
}
