package com.norletia.pro.search

import com.norletia.pro.browser.showNorletiaResults
import com.norletia.pro.browser.BrowserViewModel

class ShowNorletiaResults(
    private val vm: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        // Forwards the query unchanged to the view model's showNorletiaResults.
        vm.showNorletiaResults(query)
    }
}
