/*
 * Remembers a handler that passes false to openTranslateSheet on vm and then passes true to
 * toggleLanguagePicker.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTranslateSheet
import com.norletia.pro.browser.toggleLanguagePicker

@Composable
private fun rememberTranslateSheetOpenLanguagePicker(vm: BrowserViewModel): () -> Unit {
    // Both calls run on every click, always in this order.
    return remember(vm) { { vm.openTranslateSheet(false); vm.toggleLanguagePicker(true) } }
}
