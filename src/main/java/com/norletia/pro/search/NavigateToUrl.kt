/*
 * Sends a url to vm.navigateTo; the search-assist card gets it as its url callback.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.BrowserViewModel

class NavigateToUrl(
    private val vm: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        vm.navigateTo(url)
    }
}
