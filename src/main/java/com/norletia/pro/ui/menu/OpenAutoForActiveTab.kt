/*
 * Reads the active tab's URL from the view model's current state and passes it to
 * HabitUi.openAuto.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.smart.HabitUi

internal class OpenAutoForActiveTab(
    val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        val state = vm.state.value
        // Null when no tab's id equals activeTabId.
        val url = state.tabs.firstOrNull { it.id == state.activeTabId }?.url
        HabitUi.openAuto(url)
    }
}
