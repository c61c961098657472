/*
 * Callback that sends the view model to the URL of the captured highlight item.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel

private class NavigateHighlightAction(
    private val vm: BrowserViewModel,
    private val item: HighlightItem,
) : () -> Unit {
    override fun invoke() {
        vm.navigateTo(item.url)
    }
}
