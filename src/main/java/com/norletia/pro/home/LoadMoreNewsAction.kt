/*
 * Zero-argument callback that asks the view model to load more news items.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreNews

private class LoadMoreNewsAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.loadMoreNews()
    }
}
