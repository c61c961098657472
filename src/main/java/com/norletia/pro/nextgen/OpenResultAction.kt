/*
 * Click action for a search result that calls NextGen.close and then opens the result's URL in a
 * new tab.
 */
package com.norletia.pro.nextgen

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult

internal class OpenResultAction(
    private val vm: BrowserViewModel,
    private val r: AResult,
) : () -> Unit {
    override fun invoke() { NextGen.close(); vm.openUrlInNewTab(r.url) }
}
