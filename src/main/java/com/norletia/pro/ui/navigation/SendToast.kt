/*
 * Callback that shows a toast built by FileDrop.message from the given string and the label fixed
 * at construction.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.filedrop.FileDrop

internal class SendToast(
    vm: BrowserViewModel,
    label: String,
) : (String) -> Unit {
    private val vm = vm
    private val label = label

    override fun invoke(it: String) {
        vm.toast(FileDrop.message(it, label))
    }
}
