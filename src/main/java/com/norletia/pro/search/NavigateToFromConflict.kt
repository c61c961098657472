/*
 * Url callback for the compare-sources card that sends each url to vm.navigateTo.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.BrowserViewModel

class NavigateToFromConflict(
    private val vm: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        vm.navigateTo(url)
    }
}
