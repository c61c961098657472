/*
 * Remembers a click handler that passes false to openTranslateSheet on vm before invoking the
 * caller's onOpenTranslator callback.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTranslateSheet

@Composable
private fun rememberTranslateSheetOpenTranslator(vm: BrowserViewModel, onOpenTranslator: () -> Unit): () -> Unit {
    // Keyed on both vm and the callback, so a new callback lambda rebuilds the handler.
    return remember(vm, onOpenTranslator) { { vm.openTranslateSheet(false); onOpenTranslator() } }
}
