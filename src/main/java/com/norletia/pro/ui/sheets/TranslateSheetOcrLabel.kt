/*
 * Supplies a remembered row-content slot whose Text shows a reading message while state.ocrBusy is
 * true and the OCR offer otherwise, drawn in Frost.popInk.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.ui.theme.Frost

@Composable
private fun rememberTranslateSheetOcrLabel(state: BrowserUiState): @Composable RowScope.() -> Unit {
    // Keyed on state, so each new state value rebuilds the slot with its current ocrBusy flag.
    return remember(state) {
        @Composable
        {
        Text(
            if (state.ocrBusy) "Reading images\u2026" else "Translate text inside images (on-device OCR)",
            color = Frost.popInk,
        )
        }
    }
}
