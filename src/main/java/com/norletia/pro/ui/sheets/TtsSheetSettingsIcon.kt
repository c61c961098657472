/*
 * Remembers an icon slot showing the filled Settings glyph with the Detailed settings content
 * description, tinted with ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.norletia.pro.ui.glass.Icon

@Composable
private fun rememberTtsSheetSettingsIcon(ink: Color): @Composable () -> Unit {
    // Keyed on ink, so a color change rebuilds the slot.
    return remember(ink) {
        @Composable
        { Icon(Icons.Default.Settings, "Detailed settings", tint = ink) }
    }
}
