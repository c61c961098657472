/*
 * Confirm action for clearing history: sets the shared confirmClearHistory flag to false, then
 * calls clearHistory on the view model.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.clearHistory

private class ClearHistoryAction(
    private val vm: BrowserViewModel,
    private val confirmClearHistory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmClearHistory.value = false
        vm.clearHistory()
    }
}
