/*
 * Always passes true to the view-model's language-picker toggle, so each call asks it to open.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.toggleLanguagePicker
import com.norletia.pro.browser.BrowserViewModel

/** Opens the language picker. */
internal class ToggleLanguagePicker(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleLanguagePicker(true) }
}
