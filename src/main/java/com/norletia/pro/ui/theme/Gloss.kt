package com.norletia.pro.ui.theme

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

/**
 * The full glossy surface treatment, in one call.
 *
 *  - an optional shadow tinted with the tone's glow colour (or [glow])
 *  - the tone's body fill
 *  - a diagonal sheen and a radial inner glow from the top centre
 *  - a tiled grain texture
 *  - two rim strokes — a bright top specular edge and a dense tinted bottom
 *  - a soft border stroke
 *
 * Everything is drawn with `drawOutline` so the identical shape works for a
 * rounded rect or any other outline.
 *
 * The brushes are built inside [drawWithCache], so they are only rebuilt
 * when the size changes. The shadow is drawn via [shadow].
 *
 * The [GlossTone.Glass] tone skips all of this and only clips the content
 * and draws a thin outline.
 */
fun Modifier.glossSurface(
    shape: Shape,
    tone: GlossTone = GlossTone.Glass,
    elevation: Dp = 6.dp,
    glow: Color? = null,
): Modifier {
    // The palette is read once when the modifier is built, so the cached brushes keep this value
    // until the modifier is rebuilt.
    val p = ActiveTrendingTheme.palette
    // Glass tone: just a clip and a crisp outline ring, no shadow or layers.
    if (tone == GlossTone.Glass) {
        // Glass returns before any shadow or layers are added, so elevation and glow have no
        // effect for it.
        return this
            .clip(shape)
            .border(1.dp, Frost.popOutline, shape)
    }
    // An explicit glow overrides the tone's colour for both the ambient and the spot shadow.
    val lift = glow ?: Gloss.glowColor(tone, p)

    // Ambient shadow + coloured backlight, only when elevated.
    val shadowed =
        if (elevation > 0.dp) shadow(elevation, shape, clip = false, ambientColor = lift, spotColor = lift)
        else this

    // The shadow sits before the clip in the chain, so it can spread outside the shape while the
    // layers stay inside it.
    return shadowed
        .clip(shape)
        .drawWithCache {
            // The outline is rebuilt with the cache, so it follows the current size and layout
            // direction.
            val outline = shape.createOutline(size, layoutDirection, this)

            // Step 1: body fill (per-tone brush) — built ONCE on size change.
            val fill = Gloss.fill(tone, p)

            // Step 2: diagonal sheen — bright at the top-left, clear through
            // the middle, with a faint highlight again at the bottom-right.
            val sheen = Brush.linearGradient(
                0.00f to Color.White.copy(alpha = if (tone == GlossTone.Glass) 0.35f else 0.26f),
                0.36f to Color.White.copy(alpha = 0.05f),
                0.50f to Color.Transparent,
                1.00f to Color.White.copy(alpha = 0.08f),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )

            // Step 3: inner volume — a luminous core at the top of the surface
            // (the accent tone glows brighter).
            val innerGlow = Brush.radialGradient(
                0.0f to Color.White.copy(alpha = if (tone == GlossTone.Accent) 0.38f else 0.28f),
                1.0f to Color.Transparent,
                center = Offset(size.width / 2f, 0f),
                radius = (maxOf(size.width, size.height) * 0.62f).coerceAtLeast(1f),
            )

            // Rim + specular stroke widths.
            val strokeW = 1.2.dp.toPx()

            // Step 4: a crisp white specular edge at the top that fades out
            // towards the bottom.
            val specular = Brush.verticalGradient(
                0.00f to Color.White.copy(alpha = 0.95f),
                0.42f to Color.White.copy(alpha = 0.18f),
                1.00f to Color.Transparent,
                startY = 0f,
                endY = size.height.coerceAtLeast(1f),
            )

            // Step 5: the bottom edge is *dense* — a tinted rim on the lower
            // part of the outline.
            val inner =
                if (tone == GlossTone.Glass) p.deep.copy(alpha = 0.28f)
                else p.bright.copy(alpha = 0.55f)
            // Transparent over the top 55% of the height, reaching full tint at the bottom; at
            // 100px high the rim starts at y=55.
            val rim = Brush.verticalGradient(
                0.55f to Color.Transparent,
                1.00f to inner,
                startY = 0f,
                endY = size.height.coerceAtLeast(1f),
            )

            // Order matters: the opaque fill goes first, the translucent layers over it, and the
            // strokes last so the grain never covers them.
            onDrawBehind {
                drawOutline(outline, fill)
                drawOutline(outline, sheen)
                drawOutline(outline, innerGlow)
                drawOutline(
                    outline, GrainHolder.brush,
                    alpha = if (tone == GlossTone.Accent || tone == GlossTone.Metal) 0.55f else 0.35f,
                )
                // Bright specular top + dense bottom = the contrast.
                drawOutline(outline, specular, style = Stroke(width = strokeW))
                // Strokes are centred on the outline and drawing is clipped to the shape, so only
                // the inner half of each width shows.
                drawOutline(outline, rim, style = Stroke(width = strokeW))
                // At 80% of the rim width the soft border is 0.96dp before clipping.
                drawOutline(
                    outline, Frost.borderSoft,
                    style = Stroke(width = strokeW * 0.8f),
                )
            }
        }
}

/** A pill/CTA surface that emits its own colour as a backlight. */
fun Modifier.glossPill(shape: Shape, elevation: Dp = 5.dp): Modifier =
    glossSurface(shape, GlossTone.Accent, elevation)

/**
 * Lightweight gloss for elements drawn on top of another surface.
 * Just a diagonal sheen and a specular rim stroke — no clip, fill, grain,
 * inner glow, shadow or dense-bottom pass.
 */
fun Modifier.glossOverlay(shape: Shape): Modifier {
    // No clip here, so the outer half of the stroke can draw past the bounds.
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val sheen = Brush.linearGradient(
            0.00f to Color.White.copy(alpha = 0.34f),
            0.42f to Color.White.copy(alpha = 0.06f),
            0.50f to Color.Transparent,
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        // Ends at 0.35 alpha instead of fading out, so the bottom edge stays visible.
        val specular = Brush.verticalGradient(
            0.00f to Color.White.copy(alpha = 0.95f),
            0.50f to Color.White.copy(alpha = 0.15f),
            1.00f to Color.White.copy(alpha = 0.35f),
            startY = 0f,
            endY = size.height.coerceAtLeast(1f),
        )
        val strokeW = 1.3.dp.toPx()
        onDrawBehind {
            drawOutline(outline, sheen)
            drawOutline(outline, specular, style = Stroke(width = strokeW))
        }
    }
}
