package com.norletia.pro.ui.menu

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.norletia.pro.ui.theme.ActiveTrendingTheme

/** The dimming behind the menu sheet: its colour and alpha. */
val APPMENU_BACKDROP_BASE = Color(0xFF0A1F3D)
const val APPMENU_BACKDROP_ALPHA = 0.32f

/** What the menu is shown in: the state of the screen that hosts it. */
class Chamber(val state: Any)

/** The menu's Material colours, taken from the active trending palette. */
object AppMenuThemeController {
    fun materialScheme(dark: Boolean): ColorScheme {
        val p = ActiveTrendingTheme.palette
        return if (dark) darkColorScheme(primary = p.bright, secondary = p.secondary, surface = p.deep, onSurface = Color.White)
        else lightColorScheme(primary = p.primary, secondary = p.secondary, surface = p.navy, onSurface = p.textPrimary)
    }
}
