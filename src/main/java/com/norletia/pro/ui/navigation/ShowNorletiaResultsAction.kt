/*
 * Adapts the view model's showNorletiaResults extension into a (String) -> Unit callback, passing
 * the text unchanged.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.showNorletiaResults

/** (String) -> Unit — Norletia search results. */
private class ShowNorletiaResultsAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(text: String) = vm.showNorletiaResults(text)
}
