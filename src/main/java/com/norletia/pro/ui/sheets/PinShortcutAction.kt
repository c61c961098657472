/*
 * Asks the view model to request a pinned shortcut, then runs the caller's onPinShortcut callback
 * afterwards.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.requestPinShortcut

internal class PinShortcutAction(
    private val vm: BrowserViewModel,
    private val onPinShortcut: () -> Unit
) : () -> Unit {
    override fun invoke() { vm.requestPinShortcut(); onPinShortcut() }
}
