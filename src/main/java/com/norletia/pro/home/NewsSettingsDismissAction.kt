package com.norletia.pro.home

import com.norletia.pro.browser.openNewsPrefs
import com.norletia.pro.browser.BrowserViewModel

/** Cancel button handler: closes the dialog without saving. */
internal class NewsSettingsDismissAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        // Nothing here passes the edited states to the view model.
        vm.openNewsPrefs(false)
    }
}
