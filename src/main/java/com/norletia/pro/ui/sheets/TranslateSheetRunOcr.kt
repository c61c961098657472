/*
 * Remembers a handler, keyed on vm, that starts image OCR translation by calling
 * runImageOcrTranslate with no arguments or local state.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.runImageOcrTranslate

@Composable
private fun rememberTranslateSheetRunOcr(vm: BrowserViewModel): () -> Unit {
    return remember(vm) { { vm.runImageOcrTranslate() } }
}
