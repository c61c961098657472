/*
 * No-argument callback that forwards straight to the view model's dismissPageSource, passing
 * nothing else.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissPageSource

/** نظام إغلاق معاينة مصدر الصفحة. */
class DismissPageSourceAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissPageSource()
    }
}
