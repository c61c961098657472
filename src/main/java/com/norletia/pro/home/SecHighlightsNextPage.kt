/*
 * Callback object that advances the highlights strip one page through the view model.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.nextHighlightPage
import com.norletia.pro.browser.BrowserViewModel

class SecHighlightsNextPage(
    private val vm: BrowserViewModel
) : () -> Unit {
    override fun invoke() {
        vm.nextHighlightPage()
    }
}
