/*
 * Action bound to one result; invoking it navigates the view model to r.url.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult

class NavigateToResult(
    private val vm: BrowserViewModel,
    private val r: AResult,
) : () -> Unit {
    override fun invoke() {
        vm.navigateTo(r.url)
    }
}
