package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.stopReading

@Composable
private fun rememberTtsSheetStop(vm: BrowserViewModel): () -> Unit {
    // Keyed on vm; calls stopReading whatever the current TTS state.
    return remember(vm) { { vm.stopReading() } }
}
