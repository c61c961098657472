package com.norletia.pro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme-aware colour set. Most colours are read from the active palette so the
 * app rethemes when a different palette is picked. Surface and functional
 * colours (cards, search field, greens, on-image text) stay constant across themes.
 */
object NorletiaColors {

    // ── Theme-dependent (driven by the active palette) ──────────────────────
    val iconBlueBright  : Color get() = ActiveTrendingTheme.palette.bright
    /**
     * These getters read the active palette on every access and cache nothing, so picking another
     * palette recolours anything that reads them again.
     */
    val iconBlueMid     : Color get() = ActiveTrendingTheme.palette.primary
    val iconBlueDeep    : Color get() = ActiveTrendingTheme.palette.deep
    /**
     * Same source as iconBlueDeep, so changing palette.deep moves both.
     */
    val iconBlueRoyal   : Color get() = ActiveTrendingTheme.palette.deep   // alias
    val iconCyan        : Color get() = ActiveTrendingTheme.palette.secondary

    val gradientTop     : Color get() = ActiveTrendingTheme.palette.gradientTop
    val gradientMid     : Color get() = ActiveTrendingTheme.palette.gradientMid
    val gradientBottom  : Color get() = ActiveTrendingTheme.palette.gradientBottom

    /** Accent taken from the palette's metal glow. */
    val iridescentGold  : Color get() = ActiveTrendingTheme.palette.metalGlow

    val navy      : Color get() = ActiveTrendingTheme.palette.navy
    val navyLight : Color get() = ActiveTrendingTheme.palette.navyLight

    // Aliases of theme-dependent tokens
    val blue        : Color get() = iconBlueMid
    /**
     * blueBright follows the palette's secondary colour (iconCyan), while teal below follows its
     * bright colour.
     */
    val blueBright  : Color get() = iconCyan
    val accent      : Color get() = iconBlueMid
    val teal        : Color get() = iconBlueBright
    val tealDeep    : Color get() = iconBlueDeep

    /**
     * Stored value, not a getter, so it stays fixed across palettes; alpha 0xE6 is 230/255, about
     * 90% opaque.
     */
    val card        : Color = Color(0xE6FFFFFF)
    val cardBorder  : Color get() = ActiveTrendingTheme.palette.cardBorder

    val glassPurple         : Color get() = ActiveTrendingTheme.palette.glass
    /**
     * Fixed like card; alpha 0x88 is 136/255, about 53% opaque.
     */
    val glassPurpleBorder   : Color = Color(0x88FFFFFF)

    val promoBanner : Color get() = ActiveTrendingTheme.palette.promo

    val surfaceWhite : Color = Color(0xF5F7FBFF)
    val searchBar    : Color = Color(0xF7FFFFFF)

    val onSearchField : Color = Color(0xFF0A1F3D)
    val onSearchHint  : Color = Color(0xFF6B7C90)
    /** Dark-text scoped to cards */
    val onCard        : Color = Color(0xFF0A1F3D)
    /**
     * Matches the light-theme value of textMuted, as onCard matches light textPrimary, so card
     * text stays dark even on dark themes.
     */
    val onCardMuted   : Color = Color(0xFF3D4F66)

    /** Primary text — near-white on dark themes, deep ink on light. */
    val textPrimary : Color get() = if (isDarkTheme) Color(0xFFF2F7FF) else Color(0xFF0A1F3D)
    val textMuted   : Color get() = if (isDarkTheme) Color(0xFFC5D4E8) else Color(0xFF3D4F66)
    val readableMuted: Color get() = textMuted  // alias
    val textOnDark  : Color = Color(0xFFFFFFFF)   // always white
    val onAccent    : Color = Color(0xFFFFFFFF)

    val green        : Color = Color(0xFF2EAB6F)
    val discount     : Color = Color(0xFF1B7A4A)

    /**
     * Tracks textPrimary, so icons flip with the dark/light choice too.
     */
    val icon         : Color get() = textPrimary
    val iconDisabled : Color get() = if (isDarkTheme) Color(0xFF6A7F98) else Color(0xFF8A9BB0)

    /** Dark vs light appearance of the active theme. */
    val isDarkTheme: Boolean get() = ActiveTrendingTheme.palette.isDark

    /** Label colour for navigation controls that sit directly on the theme's
     *  background — near-white on dark themes, deep ink on light ones. */
    val navLabel: Color get() = if (isDarkTheme) Color(0xFFF5FAFF) else Color(0xFF0A1F3D)

    /** Emphasis/link text on the background. */
    val accentText   : Color get() = if (isDarkTheme) iconBlueBright else iconBlueDeep

    /** Readable foreground for content drawn on [teal]. */
    val onTeal       : Color get() = readableOn(teal)

    /** Foreground for content drawn over images. */
    val onImage      : Color = Color(0xFFFFFFFF)
    val onImageMuted : Color = Color(0xFFE3ECF7)

    val metalTop    : Color get() = ActiveTrendingTheme.palette.metalTop
    val metalMid    : Color get() = ActiveTrendingTheme.palette.metalMid
    val metalBottom : Color get() = ActiveTrendingTheme.palette.metalBottom
    val metalDark   : Color get() = ActiveTrendingTheme.palette.metalDark
    val metalGlow   : Color get() = ActiveTrendingTheme.palette.metalGlow

    /**
     * Same colour as metalMid; changing the palette's metalMid recolours the nav bar too.
     */
    val navBar       : Color get() = ActiveTrendingTheme.palette.metalMid

    /** Active accent, taken from the palette's bright colour. */
    val purpleActive : Color get() = ActiveTrendingTheme.palette.bright
}
