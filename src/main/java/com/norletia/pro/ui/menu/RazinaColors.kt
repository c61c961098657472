package com.norletia.pro.ui.menu

import androidx.compose.ui.graphics.Color

/** Menu text colours: the cyan accent of the menu's badges and the glass popup's ink. */
internal object RazinaColors {
    val PrimaryCyanDark = Color(0xFF00B4D8)
    val OnSurface = com.norletia.pro.ui.overlay.GlassPopup.Ink
}
