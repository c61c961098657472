/*
 * Defines one fixed light palette for glass-style popups and builds a Material 3 color scheme, a
 * vertical gradient brush, and text-field and switch color sets from it. The scheme maps Teal to
 * primary, Blue to secondary, Coral to error, and Panel to background, surface and most surface
 * containers. surfaceTint is transparent. fieldColors and switchColors are @Composable because the
 * Material defaults builders they call are, so they can only be read during composition. The other
 * members are plain values created once, when the object is first accessed.
 */
package com.norletia.pro.ui.overlay

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colors for glass-style popups:
 *  M3 color scheme + gradient pill + field colors + switch colors. */
object GlassPopup {

    // ── Palette ────────────────────────────────────────────────────────────
    val Panel = Color(0xF5F6FCFE)
    /**
     * Main text color: used for onBackground, onSurface and inverseSurface in the scheme, and for
     * field text whether focused or not.
     */
    val Ink = Color(0xFF22313F)
    /**
     * Accent shared by the scheme's primary role, the field cursor, focused border and label, and
     * the checked switch track.
     */
    val Teal = Color(0xFF12A4B4)
    val Blue = Color(0xFF1E7FD8)
    val Coral = Color(0xFFE5483F)
    val Hair = Color(0x99B7DCE6)
    /**
     * Secondary text color, used as onSurfaceVariant and for the unfocused field label.
     */
    val InkMuted = Color(0xFF55677A)

    // ── M3 ColorScheme ─────────────────────────────────────────────────────
    val scheme: ColorScheme = lightColorScheme(
        primary = Teal, onPrimary = Color.White,
        primaryContainer = Color(0xFFD5F3F6), onPrimaryContainer = Color(0xFF0B4F57),
        inversePrimary = Color(0xFF8FE3EC),
        secondary = Blue, onSecondary = Color.White,
        secondaryContainer = Color(0xFFDDEBFA), onSecondaryContainer = Color(0xFF123E66),
        tertiary = Color(0xFFF29A0C), onTertiary = Color.White,
        background = Panel, onBackground = Ink,
        surface = Panel, onSurface = Ink,
        surfaceVariant = Color(0xFFE6F3F7), onSurfaceVariant = InkMuted,
        surfaceTint = Color.Transparent,
        inverseSurface = Ink, inverseOnSurface = Color.White,
        error = Coral, onError = Color.White,
        outline = Color(0xFF6CC9D5), outlineVariant = Hair,
        scrim = Color.Black,
        surfaceBright = Panel, surfaceContainer = Panel,
        surfaceContainerHigh = Panel, surfaceContainerHighest = Color(0xFFEAF6F9),
        surfaceContainerLow = Panel, surfaceContainerLowest = Panel,
        surfaceDim = Color(0xFFE3EEF2),
    )

    // ── Gradient pill ──────────────────────────────────────────────────────
    /** White-to-mist vertical gradient — #FFFFFF → #E8EDF8 → #D5DEF0. */
    val pill: Brush = Brush.verticalGradient(
        listOf(Color(0xFFFFFFFF), Color(0xFFE8EDF8), Color(0xFFD5DEF0)),
    )
    /** White rim color. */
    val Rim = Color(0xFFFFFFFF)
    /** Translucent teal glow. */
    val FieldGlow = Color(0x3312A4B4)

    // ── Field colors ───────────────────────────────────────────────────────
    @Composable
    fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ink,
        unfocusedTextColor = Ink,
        focusedContainerColor = Color(0xF2FFFFFF),
        unfocusedContainerColor = Color(0xE6FFFFFF),
        cursorColor = Teal,
        focusedBorderColor = Teal,
        unfocusedBorderColor = Color(0x996CC9D5),
        focusedLabelColor = Teal,
        unfocusedLabelColor = InkMuted,
    )

    /**
     * Both thumbs are white, so the on/off state shows only through the track and border colors;
     * the unchecked border reuses the translucent outline of the unfocused field border.
     */
    @Composable
    fun switchColors(): SwitchColors = SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = Teal,
        checkedBorderColor = Color(0xFF0C8796),
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = Color(0xFFD5F0F4),
        uncheckedBorderColor = Color(0x996CC9D5),
    )
}
