/*
 * Forwards edited memo text to the view model as a (String) -> Unit callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setMemoText

internal class MemoTextSetter(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.setMemoText(text)
    }
}
