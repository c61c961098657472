/*
 * Remembers a handler, keyed on vm, that passes true to toggleTranslatePicker; unlike the
 * language-picker handler, it does not call openTranslateSheet.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTranslatePicker

@Composable
private fun rememberTranslateSheetShowPicker(vm: BrowserViewModel): () -> Unit {
    return remember(vm) { { vm.toggleTranslatePicker(true) } }
}
