package com.norletia.pro.nextgen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.TrendingPalette

/* ──────────────── Clock ──────────────── */

/**
 * Every tone worth choosing a clock colour from.
 */
private fun paletteTones(p: TrendingPalette): List<Int> = listOf(
    p.primary, p.secondary, p.deep, p.bright,
    p.metalTop, p.metalMid, p.metalBottom, p.metalDark, p.promo,
).map(Color::toArgb)

/**
 * The home clock: digits, a thin divider, the date and the place line. Hidden
 * entirely when the clock is switched off.
 */
@Composable
fun HomeClock(
    onColor: Color,
    mutedColor: Color,
    hasImage: Boolean = onColor == NorletiaColors.onImage,
) {
    // Returns before the palette is read, so a switched-off clock draws nothing.
    if (!NextGen.showClock) return
    val palette = ActiveTrendingTheme.palette

    /** Never let the clock land on a colour that vanishes into the theme. */
    val choice = remember(palette, hasImage) {
        // The background is worked out from the gradient's top and middle tones plus whether an
        // image sits behind, so a tone that matches it can be avoided.
        val bg = ClockStyle.backgroundBehind(
            palette.gradientTop.toArgb(),
            palette.gradientMid.toArgb(),
            hasImage,
        )
        ClockStyle.choose(paletteTones(palette), bg)
    }
    val clockOnColor = Color(choice.digits)
    // The date's accent takes the theme's own bright swatch.
    val bright = palette.bright
    Column(
        modifier = Modifier.fillMaxWidth().clickable {
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SilverClockDigits(hasImage)

        // The 120 by 1 dp divider fades to transparent at both ends, with 4 dp above and below.
        Box(
            Modifier
                .padding(vertical = 4.dp)
                .width(120.dp)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent, Color(0xFFDCE1E8), Color(0xFF9AA3AF),
                            Color(0xFFDCE1E8), Color.Transparent,
                        )
                    )
                )
        )

        ClockDate(clockOnColor.copy(alpha = 0.88f), choice.white, bright)
        ClockPlace(mutedColor)
    }
}

/** Soft floating text with the requested glow. */
@Composable
private fun FloatingText(
    text: String,
    color: Color,
    glow: Boolean,
    glowColor: Color,
    style: TextStyle,
) {
    // Shadow offsets and blur radii are in pixels, so the dp values go through the current density
    // first.
    val d = LocalDensity.current
    val tEmbossShadow = Shadow(
        color = Color.Black.copy(alpha = if (glow) 0.55f else 0.35f),
        offset = Offset(0f, with(d) { 3.dp.toPx() }),
        blurRadius = with(d) { 8.dp.toPx() },
    )
    // With glow off, the halo falls back to white.
    val tSoftGlow = Shadow(
        color = if (glow) glowColor.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.85f),
        offset = Offset.Zero,
        blurRadius = with(d) { 14.dp.toPx() },
    )
    // The faint copy is drawn first so the Box stacks the solid, embossed copy on top of it. Its
    // 0.3 alpha and 14 dp blur make a halo around the glyphs rather than a second readable line.
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = text,
            style = style.copy(
                color = (if (glow) glowColor else Color.White).copy(alpha = 0.3f),
                shadow = tSoftGlow,
            ),
        )
        Text(
            text = text,
            style = style.copy(color = color, shadow = tEmbossShadow),
        )
    }
}
