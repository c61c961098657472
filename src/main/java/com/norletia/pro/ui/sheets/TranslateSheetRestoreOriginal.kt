package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.showOriginal

@Composable
private fun rememberTranslateSheetRestoreOriginal(vm: BrowserViewModel): () -> Unit {
    // Keyed on vm; delegates to showOriginal with no local state.
    return remember(vm) { { vm.showOriginal() } }
}
