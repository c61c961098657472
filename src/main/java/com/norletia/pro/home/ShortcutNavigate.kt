/*
 * Each call navigates the view model to the url fixed at construction.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

@Suppress("FunctionName")
internal class ShortcutNavigate(private val vm: BrowserViewModel, private val url: String) : () -> Unit {
    override fun invoke() { vm.navigateTo(url) }
}
