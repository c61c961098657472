/*
 * Callback object that sets the highlights strip to the page index fixed at construction.
 */
package com.norletia.pro.home

import com.norletia.pro.browser.setHighlightPage
import com.norletia.pro.browser.BrowserViewModel

class SecHighlightsSetPage(
    private val vm: BrowserViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        vm.setHighlightPage(index)
    }
}
