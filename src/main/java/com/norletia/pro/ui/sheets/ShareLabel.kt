/*
 * Holds a receiverless composable that draws the text "Share" in Ink, for a content slot with no
 * receiver.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ShareLabel: @Composable () -> Unit = {
    Text(
        text = "Share",
        color = Ink,
    )
}
