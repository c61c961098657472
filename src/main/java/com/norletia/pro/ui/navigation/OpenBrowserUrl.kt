package com.norletia.pro.ui.navigation

import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserViewModel

/** Switches to the browser route and opens the given URL. */
private class OpenBrowserUrl(private val nav: NavHostController, private val vm: BrowserViewModel) : (String) -> Unit {
    /**
     * The route switch comes first, then the URL load is started.
     */
    override fun invoke(url: String) { nav.goBrowser(); vm.navigateTo(url) }
}
