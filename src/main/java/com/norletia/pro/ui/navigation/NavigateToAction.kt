/*
 * Wraps the view model's navigateTo as a (String) -> Unit callback.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel

private class NavigateToAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(url: String) = vm.navigateTo(url)
}
