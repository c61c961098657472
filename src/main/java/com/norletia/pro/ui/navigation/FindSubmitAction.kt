/*
 * Keyboard-action callback doing the same two steps as FindInPageAndOpenAction: a find with the
 * current query, then openFindDialog(false).
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFindDialog
import com.norletia.pro.browser.findInPage

/** نظام تنفيذ البحث (زر/إدخال). */
class FindSubmitAction(
    private val vm: BrowserViewModel,
    private val qDelegate: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    /**
     * The scope is never used, so no default keyboard action is run from here.
     */
    override fun invoke(scope: KeyboardActionScope) {
        vm.findInPage(qDelegate.value)
        vm.openFindDialog(false)
    }
}
