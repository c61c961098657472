/*
 * Builds the Material 3 theme and the brushes that paint screens. The WCAG helpers compute
 * luminance and contrast, and readableOn uses them to choose dark or white ink. NorletiaProTheme
 * wraps content in readableScheme, rounded shapes and neutral selection colours. The brushes read
 * ActiveTrendingTheme.palette on every call, so they follow whichever palette is active at that
 * moment.
 */
package com.norletia.pro.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/** Relative luminance (WCAG). */
fun luminanceOf(c: Color): Double {
    // Linearises one sRGB channel.
    fun ch(f: Float): Double {
        val d = f.toDouble()
        // Below the threshold the channel is scaled linearly; above it the gamma curve is undone,
        // so 0 maps to 0 and 1.0 maps to 1.0.
        return if (d <= 0.03928) d / 12.92 else Math.pow((d + 0.055) / 1.055, 2.4)
    }
    // The weights sum to 1, so white gives 1.0 and black gives 0.0. Alpha is ignored.
    return ch(c.red) * 0.2126 +
        ch(c.green) * 0.7152 +
        ch(c.blue) * 0.0722
}

/** WCAG contrast ratio between two colors. */
fun contrastRatio(a: Color, b: Color): Double {
    val la = luminanceOf(a)
    val lb = luminanceOf(b)
    // Lighter plus 0.05 over darker plus 0.05, so argument order doesn't matter and results run
    // from 1 to 21: white on black gives 1.05 / 0.05 = 21.
    return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
}

/** Best legible ink for text/icons drawn directly on [bg]. */
fun readableOn(
    bg: Color,
    dark: Color = Color(0xFF0A1F3D),
    light: Color = Color.White,
): Color = if (contrastRatio(dark, bg) >= contrastRatio(light, bg)) dark else light

/** Light scheme whose surfaces use the frosted fill and ink. */
private fun readableScheme(): ColorScheme {
    // NorletiaProTheme uses this scheme regardless of palette or system dark mode. Surface and the
    // Low, default and High container tiers all take Frost.solid(). onTertiary comes from
    // readableOn.
    return lightColorScheme(
        primary = Color(0xFF1B9ED6),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDDF3FB),
        onPrimaryContainer = Color(0xFF001B3D),
        secondary = Color(0xFF1FB3C6),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFE2F6F8),
        onSecondaryContainer = Color(0xFF00254D),
        tertiary = NorletiaColors.iconBlueDeep,
        onTertiary = readableOn(NorletiaColors.iconBlueDeep),
        background = Color(0xFFF5F9FC),
        onBackground = Color(0xFF1E2A3A),
        surface = Frost.solid(),
        onSurface = Frost.popInk,
        surfaceVariant = Color(0xFFEFF2F7),
        onSurfaceVariant = Color(0xFF30343B),
        surfaceContainer = Frost.solid(),
        surfaceContainerLow = Frost.solid(),
        surfaceContainerLowest = Color.White,
        surfaceContainerHigh = Frost.solid(),
        surfaceContainerHighest = Color(0xFFF1F7FB),
        inverseSurface = Color(0xFF1B1F2A),
        inverseOnSurface = Color.White,
        outline = Color(0xFF8A9BB0),
        outlineVariant = Color(0xFFD5DCE6),
    )
}

/**
 * Maps NorletiaColors tokens onto Material roles, with white ink on primary, secondary and
 * tertiary.
 */
private fun lightScheme(): ColorScheme = lightColorScheme(
    primary = NorletiaColors.iconBlueMid,
    onPrimary = Color.White,
    primaryContainer = NorletiaColors.gradientMid,
    onPrimaryContainer = Color(0xFF001B3D),
    secondary = NorletiaColors.iconCyan,
    onSecondary = Color.White,
    secondaryContainer = NorletiaColors.gradientTop,
    onSecondaryContainer = Color(0xFF00254D),
    tertiary = NorletiaColors.iconBlueDeep,
    onTertiary = Color.White,
    background = NorletiaColors.navy,
    onBackground = NorletiaColors.textPrimary,
    surface = NorletiaColors.navyLight,
    onSurface = NorletiaColors.textPrimary,
    surfaceVariant = NorletiaColors.surfaceWhite,
    onSurfaceVariant = NorletiaColors.textMuted,
    outline = NorletiaColors.metalGlow,
    outlineVariant = NorletiaColors.gradientMid,
)

/**
 * The bright accents carry one deep navy ink, while backgrounds and surfaces are fixed values.
 */
private fun darkScheme(): ColorScheme = darkColorScheme(
    primary = NorletiaColors.iconCyan,
    onPrimary = Color(0xFF001B3D),
    primaryContainer = NorletiaColors.iconBlueDeep,
    onPrimaryContainer = NorletiaColors.gradientMid,
    secondary = NorletiaColors.iconBlueBright,
    onSecondary = Color(0xFF001B3D),
    tertiary = NorletiaColors.metalGlow,
    onTertiary = Color(0xFF001B3D),
    background = Color(0xFF061428),
    onBackground = Color(0xFFE8F4FF),
    surface = Color(0xFF0A1F3D),
    onSurface = Color(0xFFE8F4FF),
    surfaceVariant = Color(0xFF143056),
    onSurfaceVariant = Color(0xFFB8D4F0),
    outline = Color(0xFF4A6A90),
    outlineVariant = Color(0xFF1E3A5C),
)

/** Signature Norletia sky gradient — colours follow the active section theme. */
val NorletiaBackgroundBrush: Brush get() {
    // This is a getter, so each read builds a new brush from the current palette.
    val p = ActiveTrendingTheme.palette
    // lerp at 0.10f is 90% gradientTop and 10% bright. The last stop moves only 8% toward primary,
    // so the bottom edge nearly matches the top.
    return Brush.verticalGradient(
        0.00f to p.gradientTop,
        0.22f to lerp(p.gradientTop, p.bright, 0.10f),
        0.45f to p.gradientMid,
        0.70f to lerp(p.gradientBottom, p.secondary, 0.12f),
        0.88f to p.gradientBottom,
        1.00f to lerp(p.gradientTop, p.primary, 0.08f),
    )
}

/** Holographic accent in the active palette's colours. */
fun getNorletiaIridescentBrush(): Brush {
    val p = ActiveTrendingTheme.palette
    // bright opens and closes the list, so the sweep ends on its starting colour. With the default
    // offsets, the gradient runs from the top-left to the bottom-right of the drawn area.
    return Brush.linearGradient(
        colors = listOf(p.bright, p.secondary, p.primary, p.deep, p.bright),
    )
}

/** Brushed metal in the active palette's metal tones. */
fun getMetalBrush(): Brush {
    val p = ActiveTrendingTheme.palette
    return Brush.verticalGradient(
        colors = listOf(p.metalTop, p.metalMid, p.metalBottom),
    )
}

fun getMetalDarkBrush(): Brush {
    val p = ActiveTrendingTheme.palette
    // The last stop is fixed and stays the same for every palette.
    return Brush.verticalGradient(
        colors = listOf(p.metalMid, p.metalDark, Color(0xFF062850)),
    )
}

/** Full-bleed background painted with [NorletiaBackgroundBrush]. */
fun Modifier.norletiaScreenBackground(): Modifier = background(NorletiaBackgroundBrush)

@Composable
fun NorletiaProTheme(
    content: @Composable () -> Unit,
) {
    val p = ActiveTrendingTheme.palette
    // Corners grow from 14.dp to 24.dp. Colours don't depend on p.
    MaterialTheme(
        colorScheme = readableScheme(),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(14.dp),
            small = RoundedCornerShape(16.dp),
            medium = RoundedCornerShape(18.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(24.dp),
        ),
    ) {
        // Reads the palette id inside the themed content.
        p.id
        // Placed inside MaterialTheme, so NeutralSelection.colors replaces the selection colours
        // that MaterialTheme provides.
        CompositionLocalProvider(LocalTextSelectionColors provides NeutralSelection.colors) {
            content()
        }
    }
}
