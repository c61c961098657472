package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.retryPageTranslate

/** نظام إعادة محاولة ترجمة الصفحة. */
class RetryPageTranslateAction(private val vm: BrowserViewModel) : () -> Unit {
    /**
     * Shaped as () -> Unit so it can be passed straight to a retry button.
     */
    override fun invoke() {
        vm.retryPageTranslate()
    }
}
