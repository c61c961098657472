/*
 * Callable that asks the view model to open its video actions, always passing true.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel

/** Opens the video actions. */
internal class OpenVideoActionsAction(
    private val vm: BrowserViewModel,
) : () -> Unit {
    override fun invoke() { vm.openVideoActions(true) }
}
