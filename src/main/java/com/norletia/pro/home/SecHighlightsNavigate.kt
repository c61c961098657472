/*
 * Callback object that sends the view model to one highlight's URL.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

class SecHighlightsNavigate(
    private val vm: BrowserViewModel,
    private val item: HighlightItem
) : () -> Unit {
    override fun invoke() {
        vm.navigateTo(item.url)
    }
}
