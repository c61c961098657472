/*
 * Routes a message string to the view model's toast method; ResultClickAction passes it to
 * SafeEntry.failed.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel

/** Показ тоста через BrowserViewModel. */
internal class ShowToastAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(m: String) {
        vm.toast(m)
    }
}
