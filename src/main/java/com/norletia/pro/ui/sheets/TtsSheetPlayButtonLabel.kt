/*
 * Supplies a remembered row-content slot whose Text names the action the play button takes for the
 * current TTS state, rebuilt when state changes.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserUiState

@Composable
private fun rememberTtsSheetPlayButtonLabel(state: BrowserUiState): @Composable RowScope.() -> Unit {
    return remember(state) {
        @Composable
        {
        Text(
            when {
                // Checked in order: speaking and not paused shows Pause, paused shows Resume even
                // if ttsSpeaking is also true, and anything else shows Start.
                state.ttsSpeaking && !state.ttsPaused -> "Pause"
                state.ttsPaused -> "Resume"
                else -> "Start"
            },
        )
        }
    }
}
