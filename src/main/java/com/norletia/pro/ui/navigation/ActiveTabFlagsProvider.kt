/*
 * Reads the view model's current state on each call, so callers always get fresh flags.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

// (incognito, tor, safe mode) for the active tab.
private class ActiveTabFlagsProvider(private val vm: BrowserViewModel) : Function0<Triple<Boolean, Boolean, Boolean>> {
    override fun invoke(): Triple<Boolean, Boolean, Boolean> {
        val s = vm.state.value
        val tab = s.tabs.firstOrNull { it.id == s.activeTabId }
        // When no tab matches activeTabId, both tab flags become false but safe mode is still
        // reported.
        return Triple(tab?.isIncognito == true, tab?.isTor == true, s.safeMode)
    }
}
