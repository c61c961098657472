package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

/**
 * Every call passes true to openNewsPrefs on the captured view model.
 */
private class OpenNewsPrefsAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openNewsPrefs(true)
    }
}
