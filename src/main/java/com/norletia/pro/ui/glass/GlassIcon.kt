package com.norletia.pro.ui.glass

import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Icon façade. Unspecified or bright tints use the plain Material icon. Other
 * tints use the bundled artwork from [RefIcons] when one exists, otherwise the
 * [GlassGlyph] recipe: saturated tints get a gradient from a lightened tint to
 * the tint itself, neutral tints take their pair from [GlassPalette].
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // An unspecified tint counts as bright. Bright tints return before the artwork lookup, so they
    // never get bundled artwork.
    val bright = tint == Color.Unspecified ||
        (tint.alpha > 0.5f && tint.luminance() > 0.8f)
    if (bright) {
        M3Icon(imageVector, contentDescription, modifier, tint)
        return
    }
    // Spread between the strongest and weakest channel: a rough saturation measure.
    val spread = maxOf(tint.red, tint.green, tint.blue) - minOf(tint.red, tint.green, tint.blue)
    val res = RefIcons.res(imageVector.name, contentDescription)
    if (res != 0) {
        // bundled artwork keeps its own colors, only the tint alpha is honoured
        M3Icon(
            painterResource(res),
            contentDescription,
            modifier.alpha(tint.alpha),
            Color.Unspecified,
        )
        return
    }
    // Example: tint (0.9, 0.2, 0.2) has spread 0.7 and takes the tint gradient, while any grey has
    // spread 0 and takes its pair from the palette.
    val hueTint = spread > 0.4f
    val colored = if (hueTint) {
        // Halfway to white: (0.9, 0.2, 0.2) gives the top colour (0.95, 0.6, 0.6).
        lerp(tint, Color.White, 0.5f) to tint
    } else {
        GlassPalette.pair(imageVector.name)
    }
    GlassGlyph(imageVector, contentDescription, modifier, colored, alpha = tint.alpha)
}

/**
 * The gradient icon recipe: bare [glyph] filled with a vertical [pair] gradient
 * (top → bottom), a pastel sheen towards the bottom-right and a top-left glint.
 * Glyphs of at least 14 dp also get a drop shadow and a light outline.
 */
@Composable
fun GlassGlyph(
    glyph: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    pair: Pair<Color, Color>,
    alpha: Float = 1f,
) {
    // Repeats the artwork lookup because GlassGlyph can be called directly; a result of 0 means no
    // artwork.
    val refId = RefIcons.res(glyph.name, contentDescription)
    if (refId != 0) {
        M3Icon(painterResource(refId), contentDescription, modifier.alpha(alpha), Color.Unspecified)
        return
    }
    val (top, bottom) = pair
    // The black tint supplies opaque coverage, and the SrcAtop gradients below replace its colour.
    M3Icon(
        imageVector = glyph,
        contentDescription = contentDescription,
        modifier = modifier
            .alpha(alpha)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                val w = size.width
                val h = size.height
                // Drop shadow shifted downwards, then a light 4-way outline around the glyph.
                if (w >= 14.dp.toPx()) {
                    // Example: a 24 dp glyph gives 1.2 dp and a 48 dp glyph 2.4 dp, always kept
                    // between 1.2 and 3 dp.
                    val depth = (w * 0.05f).coerceIn(1.2.dp.toPx(), 3.0.dp.toPx())
                    withTransform({ translate(top = depth) }) { this@drawWithContent.drawContent() }
                    // SrcIn recolours the pixels drawn so far with Shadow and keeps their alpha.
                    drawRect(GlassPalette.Shadow, blendMode = BlendMode.SrcIn)
                    val ring = 0.8.dp.toPx()
                    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
                    listOf(-ring to 0f, ring to 0f, 0f to -ring, 0f to ring).forEach { (dx, dy) ->
                        withTransform({ translate(dx, dy) }) { this@drawWithContent.drawContent() }
                    }
                    drawRect(Color(0xCCFFFFFF), blendMode = BlendMode.SrcIn)
                    drawContext.canvas.restore()
                }
                drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
                drawContent()
                // SrcAtop paints only where the layer already has pixels, so the gradient takes
                // the glyph's shape.
                drawRect(
                    Brush.verticalGradient(listOf(top, bottom)),
                    blendMode = BlendMode.SrcAtop,
                )
                // bottom-right sheen + top-left glint
                drawRect(
                    Brush.linearGradient(
                        listOf(
                            Color.Transparent,
                            Color(0x33FF9BD0),
                            Color(0x40B79BFF),
                            Color(0x33FFE98A),
                        ),
                        start = Offset(w * 0.3f, h * 0.3f),
                        end = Offset(w, h),
                    ),
                    blendMode = BlendMode.SrcAtop,
                )
                // The glint fades from 70% white at the top-left corner to transparent at 60% of
                // the size.
                drawRect(
                    Brush.linearGradient(
                        listOf(
                            Color(0xB3FFFFFF),
                            Color.Transparent,
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(w * 0.6f, h * 0.6f),
                    ),
                    blendMode = BlendMode.SrcAtop,
                )
                drawContext.canvas.restore()
            },
        tint = Color.Black,
    )
}

/** The [Icon] façade under the name other screens import it by. */
@Composable
fun GlassIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(imageVector, contentDescription, modifier, tint)

/** Painter glyphs use the plain Material icon. */
@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = M3Icon(painter, contentDescription, modifier, tint)

/** Bitmap glyphs use the plain Material icon. */
@Composable
fun Icon(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = M3Icon(bitmap, contentDescription, modifier, tint)
