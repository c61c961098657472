/*
 * Remembers a play/pause handler whose branches mirror the play button label, so the shown word
 * and the action it triggers stay in step.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.pauseReading
import com.norletia.pro.browser.readAloud
import com.norletia.pro.browser.resumeReading

@Composable
private fun rememberTtsSheetPlayPause(state: BrowserUiState, vm: BrowserViewModel): () -> Unit {
    // Keyed on state as well as vm, so the captured ttsSpeaking and ttsPaused flags are refreshed
    // when a new state arrives.
    return remember(state, vm) {
        {
        // Paused wins over speaking: ttsSpeaking and ttsPaused both true resumes, and both false
        // calls readAloud.
        when {
            state.ttsSpeaking && !state.ttsPaused -> vm.pauseReading()
            state.ttsPaused -> vm.resumeReading()
            else -> vm.readAloud()
        }
    }
    }
}
