/*
 * Remembers a row-content slot holding a fixed Stop Text tinted with ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
private fun rememberTtsSheetStopLabel(ink: Color): @Composable RowScope.() -> Unit {
    // Only ink is a key; the text never changes, so the slot is rebuilt only for a new color.
    return remember(ink) {
        @Composable
        { Text("Stop", color = ink) }
    }
}
