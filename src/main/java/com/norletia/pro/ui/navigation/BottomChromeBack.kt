/*
 * Back action for the bottom chrome. Off the browser route it pops the back stack and resets to
 * the browser if the pop fails. On the browser route it prefers a return route over page history.
 */
package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.consumeReturnRoute

internal class BottomChromeBack(
    route: String,
    nav: NavHostController,
    vm: BrowserViewModel,
) : () -> Unit {
    private val route = route
    private val nav = nav
    private val vm = vm

    override fun invoke() {
        if (route != "browser") {
            if (!nav.safePop()) {
                nav.resetToBrowser()
            }
        } else {
            // Return to the screen that opened the browser, if any; otherwise go back in the page history.
            val returnRoute = vm.consumeReturnRoute()
            if (returnRoute != null) {
                try {
                    nav.go(returnRoute)
                } catch (e: Throwable) {
                }
            } else {
                vm.goBack()
            }
        }
    }
}
