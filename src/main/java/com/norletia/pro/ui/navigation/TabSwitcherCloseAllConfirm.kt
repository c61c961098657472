/*
 * Confirms the close-all dialog: it first clears confirmCloseAll so the confirmation goes away,
 * then hands the view model, the filtered tab list and the current mode state to closeAllInMode.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab

class TabSwitcherCloseAllConfirm(
    private val confirmCloseAll: MutableState<Boolean>,
    private val vm: BrowserViewModel,
    private val filtered: List<BrowserTab>,
    private val mode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        confirmCloseAll.value = false
        closeAllInMode(vm, filtered, mode)
    }
}
