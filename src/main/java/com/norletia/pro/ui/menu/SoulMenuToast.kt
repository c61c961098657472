/*
 * Adapter that hands an error message string to the view model's toast.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserViewModel

internal class SoulMenuToast(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(m: String) {
        this.vm.toast(m)
    }
}
