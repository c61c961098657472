package com.norletia.pro.home

import com.norletia.pro.browser.openTorWindow
import com.norletia.pro.browser.selectLanguage
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.smart.SmartHabits

/** Runs a search-bar hint action: opens the Tor window or selects a language. */
internal class SearchHintAction(
    private val h: SmartHabits.Hint,
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() {
        // Any action other than exactly "tor" is taken as a language selection.
        if (h.action == "tor") vm.openTorWindow(h.arg) else vm.selectLanguage(h.arg)
    }
}
