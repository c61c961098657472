/*
 * No-argument callback that forwards straight to the view model's dismissTranslateRetry, with no
 * other work.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissTranslateRetry

/** نظام إغلاق مقترح إعادة الترجمة. */
class DismissTranslateRetryAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissTranslateRetry()
    }
}
