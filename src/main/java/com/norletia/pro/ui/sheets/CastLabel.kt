/*
 * Holds a receiverless composable that draws the text "Cast" in Ink.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CastLabel: @Composable () -> Unit = {
    Text(
        text = "Cast",
        color = Ink,
    )
}
