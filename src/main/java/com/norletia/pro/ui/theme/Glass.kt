package com.norletia.pro.ui.theme

import android.os.Build
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colour and brush tokens for the external popup window. The ink and
 * surface values come from Frost; the soft accent from the trending palette.
 */
object Glass {
    /**
     * Transparent, so tiles show the popup backdrop through them instead of a fill of their own.
     */
    private val Tile = Color.Transparent

    // The popup always uses the pop ink from Frost, whatever the app theme.
    val ink: Color get() = Frost.popInk
    val inkMuted: Color get() = Frost.popInkMuted
    /**
     * Compose's blur modifier only takes effect from API 31, so callers check this before relying
     * on a real blur.
     */
    val blurSupported: Boolean get() = Build.VERSION.SDK_INT >= 31

    val container: Color get() = Frost.solid()
    val tile: Color get() = Tile            // neutral well for tiles/fields
    val tileBorder: Color get() = Frost.popOutline
    val hairline: Color get() = Frost.popInk.copy(alpha = 0.25f) // tile separators
    val accent: Color get() = Frost.popInk          // same as ink
    val accentSoft: Color get() = ActiveTrendingTheme.palette.deep.copy(alpha = 0.13f)
    val gloss: Brush get() = Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
}
