/*
 * Remembers a handler that passes false to openTtsSheet on vm and then runs onDetailedSettings; it
 * is rebuilt when vm or the callback changes.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTtsSheet

@Composable
private fun rememberTtsSheetDetailedSettings(vm: BrowserViewModel, onDetailedSettings: () -> Unit): () -> Unit {
    return remember(vm, onDetailedSettings) { { vm.openTtsSheet(false); onDetailedSettings() } }
}
