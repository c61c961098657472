/*
 * Passes true to the view model's toggleTranslatePicker on every invocation, never false.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.toggleTranslatePicker

internal class ShowTranslatePickerAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleTranslatePicker(true) }
}
