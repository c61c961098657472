/*
 * Calls toggleEnginePicker with true on the given view model when invoked, so the engine picker is
 * shown rather than toggled off.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleEnginePicker

class BrowserChromeToggleEnginePicker(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.toggleEnginePicker(true)
    }
}
