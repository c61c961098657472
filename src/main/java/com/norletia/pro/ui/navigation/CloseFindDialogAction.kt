/*
 * No-argument callback that closes the find dialog and then runs a find with an empty query.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFindDialog
import com.norletia.pro.browser.findInPage

/** نظام إغلاق شريط البحث ومسح الإبراز. */
class CloseFindDialogAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openFindDialog(false)
        // This runs after the dialog is closed, not before.
        vm.findInPage("")
    }
}
