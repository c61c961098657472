/*
 * Supplies one shared lambda that draws a white close icon; with no RowScope receiver, it fits any
 * plain content slot.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norletia.pro.ui.glass.Icon

internal object CloseReaderIcon {
    /**
     * contentDescription is what screen readers announce for this icon.
     */
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Stop and close reader",
            tint = Color.White,
        )
    }
}
