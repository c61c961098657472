package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

/**
 * Always passes true, so repeated clicks request the same picker state.
 */
class BrowserChromeToggleEnginePicker(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleEnginePicker(true)
    }
}
