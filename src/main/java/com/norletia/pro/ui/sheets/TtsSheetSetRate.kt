/*
 * Remembers a slider callback that passes each Float rate unchanged to setTtsRate on vm, with no
 * clamping or rounding here.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTtsRate

@Composable
private fun rememberTtsSheetSetRate(vm: BrowserViewModel): (Float) -> Unit {
    return remember(vm) { { rate -> vm.setTtsRate(rate) } }
}
