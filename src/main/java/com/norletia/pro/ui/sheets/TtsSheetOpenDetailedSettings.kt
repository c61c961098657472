/*
 * Has the same effect as the other detailed-settings handler: openTtsSheet(false) on vm, then
 * onDetailedSettings, remembered against both.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openTtsSheet

@Composable
private fun rememberTtsSheetOpenDetailedSettings(vm: BrowserViewModel, onDetailedSettings: () -> Unit): () -> Unit {
    return remember(vm, onDetailedSettings) { { vm.openTtsSheet(false); onDetailedSettings() } }
}
