package com.norletia.pro.ui.theme

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp

object Gloss {
    // Frosted-plastic grain — cached once, subtle.
    val grain: ImageBitmap by lazy {
        val size = 64
        val px = IntArray(size * size)
        var seed = 0x2545F491
        for (i in px.indices) {
            // Int multiplication wraps modulo 2³², and the fixed seed gives the same grain on
            // every launch.
            seed = seed * 1103515245 + 12345
            // The upper bits are used because the low bits of this kind of generator repeat with
            // short periods.
            val v = (seed ushr 16)
            val bright = if (v and 1 == 0) 0xFFFFFF else 0x000000   // light OR dark pixel
            val a = ((v and 0xFF) * 26 / 255)                        // max ~10% opacity
            // bright has zero alpha bits, so OR-ing in a shifted by 24 forms one ARGB pixel.
            px[i] = (a shl 24) or bright
        }
        Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
    }

    /** Tone → gradient, built from the world palette. */
    fun fill(tone: GlossTone, p: TrendingPalette): Brush = when (tone) {
        // Tinted glass panel built from Frost's panel alpha.
        GlossTone.Glass -> {
            val f = Frost.panelAlpha()
            Brush.verticalGradient(colorStops = arrayOf(
                0.00f to Frost.tint(p, 0.06f).copy(alpha = (f + 0.08f).coerceAtMost(0.98f)),
                0.38f to Frost.tint(p, 0.20f).copy(alpha = f),
                0.72f to Frost.tint(p, 0.12f).copy(alpha = f - 0.02f),
                1.00f to Frost.tint(p, 0.24f).copy(alpha = f + 0.02f)
            ))
        }
        GlossTone.Frost -> Brush.verticalGradient(colorStops = arrayOf(
            0.00f to Color.White.copy(alpha = 0.34f),
            0.45f to lerp(Color.White, p.bright, 0.25f).copy(alpha = 0.18f),
            1.00f to lerp(Color.White, p.secondary, 0.30f).copy(alpha = 0.24f)
        ))
        GlossTone.Accent -> {
            // Deepen the fill colours until white text on them reaches plain WCAG
            // luminance contrast (~3:1).
            val a = readableUnderWhite(p.primary)
            val b = readableUnderWhite(p.deep)
            Brush.verticalGradient(colorStops = arrayOf(
                0.00f to lerp(a, Color.White, 0.14f),
                0.48f to a,
                0.52f to lerp(a, b, 0.40f),
                1.00f to b
            ))
        }
        GlossTone.Metal -> Brush.verticalGradient(colorStops = arrayOf(
            0.00f to Color.White.copy(alpha = 0.30f),
            0.18f to p.metalTop.copy(alpha = 0.50f),
            0.55f to p.metalMid.copy(alpha = 0.55f),
            1.00f to p.metalDark.copy(alpha = 0.66f)
        ))
    }

    // ── White-on-fill contrast helpers (WCAG).
    private fun lin(c: Float): Double =
        if (c <= 0.03928f) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

    /** WCAG relative luminance (0 = black, 1 = white). */
    fun luminance(c: Color): Double =
        0.2126 * lin(c.red) + 0.7152 * lin(c.green) + 0.0722 * lin(c.blue)

    /** WCAG contrast ratio between [c] and plain white. */
    fun contrastWithWhite(c: Color): Double =
        1.05 / (luminance(c) + 0.05)

    /** The same colour, made opaque and deepened towards black (at most 12 steps) until
     *  white text on it has at least [min] contrast. */
    fun readableUnderWhite(c: Color, min: Double = 3.0): Color {
        // Alpha is forced to 1, so the result is a solid fill for white text.
        var col = c.copy(alpha = 1f)
        var guard = 0
        // Each step moves the colour 8% toward black, for at most 12 steps. A colour still too
        // bright after that is returned below min.
        while (contrastWithWhite(col) < min && guard++ < 12)
            col = lerp(col, Color.Black, 0.08f)
        return col
    }

    fun glowColor(tone: GlossTone, p: TrendingPalette): Color = when (tone) {
        GlossTone.Glass -> lerp(Color.Black, p.deep, 0.35f).copy(alpha = 0.40f)
        GlossTone.Frost -> p.bright.copy(alpha = 0.45f)
        GlossTone.Accent -> p.bright.copy(alpha = 0.85f)   // themed neon glow
        GlossTone.Metal -> p.metalGlow.copy(alpha = 0.55f)
    }
}
