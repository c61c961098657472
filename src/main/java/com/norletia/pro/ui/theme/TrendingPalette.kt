package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One coordinated colour family. The surface and text colours, the flags and the
 * labels have defaults, so a palette only has to name its own hues.
 */
data class TrendingPalette(
    val id: String,
    val primary: Color,
    val secondary: Color,
    val deep: Color,
    val bright: Color,
    val gradientTop: Color,
    val gradientMid: Color,
    val gradientBottom: Color,
    val metalTop: Color,
    val metalMid: Color,
    val metalBottom: Color,
    val metalDark: Color,
    val metalGlow: Color,
    val glass: Color,
    val cardBorder: Color,
    val promo: Color,

    // Shared surface and text colours.
    val navy: Color = Color(0xFFF0F7FF),
    val navyLight: Color = Color(0xFFF7FBFF),
    val textPrimary: Color = Color(0xFF0A1F3D),
    val textMuted: Color = Color(0xFF5A6B82),

    val isDark: Boolean = false,
    val motifLabel: String = "",
    val motifImageUrl: String = "",

    val name: String = "",
    val category: String = ""
)
