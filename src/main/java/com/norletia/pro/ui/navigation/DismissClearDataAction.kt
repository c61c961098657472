/*
 * Callback holding the view model; each invocation calls its dismissClearDataConfirm extension,
 * taking no arguments.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissClearDataConfirm

/** Clear-data confirm dismiss (lambda-hoist). */
class DismissClearDataAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() = vm.dismissClearDataConfirm()
}
