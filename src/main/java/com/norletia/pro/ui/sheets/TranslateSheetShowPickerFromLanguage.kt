/*
 * Performs the same action as the plain picker handler: passes true to toggleTranslatePicker on
 * vm, keyed on vm, without calling openTranslateSheet or toggleLanguagePicker.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTranslatePicker

@Composable
private fun rememberTranslateSheetShowPickerFromLanguage(vm: BrowserViewModel): () -> Unit {
    return remember(vm) { { vm.toggleTranslatePicker(true) } }
}
