/*
 * Remembers a (Boolean) -> Unit that forwards the switch value straight to setTtsEnabled on vm,
 * kept until vm changes.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setTtsEnabled

@Composable
private fun rememberTtsSheetSetEnabled(vm: BrowserViewModel): (Boolean) -> Unit {
    return remember(vm) { { enabled -> vm.setTtsEnabled(enabled) } }
}
