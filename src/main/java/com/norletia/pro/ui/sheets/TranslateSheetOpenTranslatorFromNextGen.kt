/*
 * Runs the same sequence as the plain translator handler: openTranslateSheet(false) on vm, then
 * onOpenTranslator, with no NextGen call of its own.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTranslateSheet

@Composable
private fun rememberTranslateSheetOpenTranslatorFromNextGen(vm: BrowserViewModel, onOpenTranslator: () -> Unit): () -> Unit {
    // Rebuilt whenever vm or onOpenTranslator changes.
    return remember(vm, onOpenTranslator) { { vm.openTranslateSheet(false); onOpenTranslator() } }
}
