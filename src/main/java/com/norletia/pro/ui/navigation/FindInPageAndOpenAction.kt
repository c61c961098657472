/*
 * No-argument callback that runs a find with the current shared query text and then calls
 * openFindDialog(false).
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFindDialog
import com.norletia.pro.browser.findInPage

/** نظام تشغيل البحث في الصفحة ثم إغلاق نافذة البحث. */
class FindInPageAndOpenAction(
    private val vm: BrowserViewModel,
    private val qDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The query is read when the callback fires, so the latest typed text is searched.
        vm.findInPage(qDelegate.value)
        vm.openFindDialog(false)
    }
}
