/*
 * Click handler calling toggleLanguagePicker with true on the view model it holds.
 */
package com.norletia.pro.ui.components

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleLanguagePicker

class OpenLanguagePicker(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleLanguagePicker(true) }
}
