package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

@Composable
private fun rememberTtsSheetPlayPause(state: BrowserUiState, vm: BrowserViewModel): () -> Unit {
    return remember(state, vm) {
        {
        when {
            state.ttsSpeaking && !state.ttsPaused -> vm.ttsPause()
            // Reached with ttsPaused true whether or not ttsSpeaking is set, so a paused session
            // always resumes.
            state.ttsPaused -> vm.ttsResume()
            else -> vm.readAloud()
        }
    }
    }
}
