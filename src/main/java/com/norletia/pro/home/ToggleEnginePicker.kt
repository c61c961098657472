/*
 * Always passes true to the view-model's engine-picker toggle, so each call asks it to open.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.toggleEnginePicker
import com.norletia.pro.browser.BrowserViewModel

/** Opens the engine picker. */
internal class ToggleEnginePicker(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.toggleEnginePicker(true) }
}
