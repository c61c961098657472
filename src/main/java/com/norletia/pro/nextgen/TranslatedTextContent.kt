/*
 * Shows the current translated text as ink-coloured 16sp text.
 */
package com.norletia.pro.nextgen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * Shows the translated text in TranslateSelectionPanel.
 */
private class TranslatedTextContent(
    private val translated: MutableState<String?>,
) {
    @Composable
    operator fun invoke()  {
        // translated must already be non-null, or this throws.
        val it = translated.value!!
        Text(text = it, color = PanelInk, fontSize = 16.sp)
      }
}
