/*
 * Calls openMemo(false) and then shows a "Memo saved" toast, as a no-argument callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openMemo

internal class SaveMemoAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openMemo(false)
        vm.toast("Memo saved")
    }
}
