package com.norletia.pro.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** Draws the glass background effect (texture pattern or user image) behind the content. */
fun Modifier.glassFill(): Modifier = drawBehind {
    val g = GlassTint
    when (g.mode) {
        GlassBgMode.TEXTURE -> {
            // Subtle pattern in the world's neon colour.
            val c = (WorldStyles.active?.neon ?: Frost.popGlow)
                .copy(alpha = (g.strength * 0.10f).coerceIn(0.04f, 0.30f))
            // Pattern alpha is strength × 0.10, held in 0.04–0.30. Strength 2 gives 0.20, and
            // strength 5 is capped at 0.30.
            val w = size.width; val h = size.height
            val d = density
            when (g.texture) {
                GlassTexture.DOTS -> {
                    val sp = 14f * d; var y = sp / 2
                    while (y < h) { var x = sp / 2; while (x < w) {
                        drawCircle(c, radius = 1.4f * d, center = Offset(x, y)); x += sp }; y += sp }
                }
                GlassTexture.GRID -> {
                    val sp = 18f * d; var x = 0f
                    while (x < w) { drawLine(c, Offset(x, 0f), Offset(x, h), strokeWidth = 0.7f * d); x += sp }
                    var yy = 0f
                    while (yy < h) { drawLine(c, Offset(0f, yy), Offset(w, yy), strokeWidth = 0.7f * d); yy += sp }
                }
                GlassTexture.DIAGONAL -> {
                    // Lines run at 45° from (x, h) up to (x + h, 0). Starting at -h fills the
                    // lower-left triangle, which a start at 0 would leave bare.
                    val sp = 12f * d; var x = -h
                    while (x < w) {
                        drawLine(c, Offset(x, h), Offset(x + h, 0f), strokeWidth = 0.8f * d); x += sp
                    }
                }
                GlassTexture.LINEN -> {
                    // Woven cloth: soft horizontal warp bands + vertical weft threads.
                    val sp = 3f * d
                    var y = 0f; var i = 0
                    while (y < h) {
                        // Even rows draw at full pattern alpha and odd rows at half.
                        drawLine(c.copy(alpha = c.alpha * (if (i % 2 == 0) 1f else 0.5f)),
                            Offset(0f, y), Offset(w, y), strokeWidth = 0.6f * d)
                        y += sp; i++
                    }
                    var x = 0f; val sx = 2f * sp
                    while (x < w) {
                        drawLine(c.copy(alpha = c.alpha * 0.4f), Offset(x, 0f), Offset(x, h),
                            strokeWidth = 0.5f * d); x += sx
                    }
                }
                GlassTexture.NOISE, GlassTexture.FROST_GRAIN -> {
                    // Seeded speckle/snow: deterministic per size (no shimmer), cheap.
                    val rnd = java.util.Random(7)
                    val area = w * h
                    // Dot count is about one per 40 dp² (NOISE) or 90 dp² (FROST_GRAIN), capped at
                    // 3000. At density 2, 600×400 px is 240000 / 40 / 4 = 1500 dots.
                    val count = ((area / (if (g.texture == GlassTexture.NOISE) 40f else 90f))
                        / (d * d)).toInt().coerceAtMost(3000)
                    val cc = if (g.texture == GlassTexture.FROST_GRAIN)
                        // FROST_GRAIN uses white at 1.6× the pattern alpha, so at most 0.48.
                        Color.White.copy(alpha = c.alpha * 1.6f) else c
                    // Each dot takes three values from rnd in a fixed order (radius, x, y), so
                    // reordering them changes the pattern.
                    repeat(count) {
                        val r = (0.5f + rnd.nextFloat()) * d *
                            (if (g.texture == GlassTexture.FROST_GRAIN) 1.2f else 0.7f)
                        val px = rnd.nextFloat() * w
                        val py = rnd.nextFloat() * h
                        drawCircle(cc, radius = r, center = androidx.compose.ui.geometry.Offset(px, py))
                    }
                }
            }
        }
        GlassBgMode.IMAGE -> {
            // With no image set, nothing is drawn.
            g.image?.let { img ->
                // Cover-fit (center crop), then a readability scrim so text stays legible.
                val sc = maxOf(size.width / img.width, size.height / img.height)
                // The minimum of 1 keeps the source rectangle non-empty on a canvas far smaller
                // than the image.
                val sw = (size.width / sc).toInt().coerceAtLeast(1)
                val sh = (size.height / sc).toInt().coerceAtLeast(1)
                // Image alpha is strength × 0.55, held in 0.2–1.
                drawImage(
                    image = img,
                    srcOffset = androidx.compose.ui.unit.IntOffset(
                        ((img.width - sw) / 2).coerceAtLeast(0),
                        ((img.height - sh) / 2).coerceAtLeast(0)
                    ),
                    srcSize = androidx.compose.ui.unit.IntSize(
                        sw.coerceAtMost(img.width), sh.coerceAtMost(img.height)
                    ),
                    dstSize = androidx.compose.ui.unit.IntSize(
                        size.width.toInt(), size.height.toInt()
                    ),
                    alpha = (g.strength * 0.55f).coerceIn(0.2f, 1f)
                )
                drawRect(Color.Black.copy(alpha = 0.18f)) // subtle scrim over user images
            }
        }
        else -> {}
    }
}
