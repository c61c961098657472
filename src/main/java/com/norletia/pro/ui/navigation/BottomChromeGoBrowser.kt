/*
 * Callback that switches navigation to the browser route and then asks the view model to show its
 * home page, in that order.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openHome

internal class BottomChromeGoBrowser(
    nav: NavHostController,
    vm: BrowserViewModel,
) : () -> Unit {
    private val nav = nav
    private val vm = vm

    override fun invoke() {
        nav.goBrowser()
        vm.openHome()
    }
}
