/*
 * No-argument callback that forwards straight to the view model's translateViaSameTabWrap, adding
 * no logic.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.translateViaSameTabWrap

/** نظام ترجمة الصفحة داخل نفس التبويب. */
class TranslateViaSameTabAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.translateViaSameTabWrap()
    }
}
