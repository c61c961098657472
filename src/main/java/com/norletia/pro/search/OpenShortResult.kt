/*
 * Action bound to one result. Invoking it calls the imported openShortResult on the view model
 * with that result.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.openShortResult
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult

class OpenShortResult(
    private val vm: BrowserViewModel,
    private val r: AResult,
) : () -> Unit {
    override fun invoke() {
        vm.openShortResult(r)
    }
}
