package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

// The URL of the active tab, or null when there is none.
private class ActiveTabUrl(private val vm: BrowserViewModel) : Function0<String?> {
    override fun invoke(): String? {
        // Reads the current state value on each call, so the URL is never stale.
        val s = vm.state.value
        return s.tabs.firstOrNull { it.id == s.activeTabId }?.url
    }
}
