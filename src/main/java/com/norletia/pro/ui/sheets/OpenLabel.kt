/*
 * Holds a receiverless composable that draws the text "Open" in Ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OpenLabel: @Composable () -> Unit = {
    Text(
        text = "Open",
        color = Ink,
    )
}
