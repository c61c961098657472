/*
 * Holds a receiverless composable that draws the text "Copy" in Ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CopyLabel: @Composable () -> Unit = {
    Text(
        text = "Copy",
        color = Ink,
    )
}
