package com.norletia.pro.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable holder of the currently active trending palette.
object ActiveTrendingTheme {
    var palette by mutableStateOf(TrendingPalettes.default)
        private set

    fun apply(themeId: String) { palette = TrendingPalettes.byId(themeId) }

    // Advance to the next palette in the rotation and return its id.
    fun cycle(): String {
        val next = TrendingPalettes.nextAfter(palette.id)
        palette = next
        return next.id
    }
}
