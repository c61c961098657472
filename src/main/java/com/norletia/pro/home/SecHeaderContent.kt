package com.norletia.pro.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norletia.pro.ui.theme.TrendingPalette

/**
 * Header block: the full lockup for the FULL header, otherwise the layout's
 * header variant.
 */
@Composable
fun ColumnScope.SecHeaderContent(
    homeLayout: HomeLayouts.Layout,
    secHeaderFull: @Composable ColumnScope.() -> Unit,
    palette: TrendingPalette
) {
    // Only FULL uses the caller's lockup; every other header value goes to HomeHeaderVariant with
    // the palette.
    when (val it = homeLayout.header) {
        HomeLayouts.Header.FULL -> secHeaderFull()
        else -> HomeHeaderVariant(it, palette)
    }
}
