/*
 * Handles a tap on a search suggestion. It empties the query field first, then either opens the
 * item's URL or searches for the item's text.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.Suggest
import com.norletia.pro.browser.submitFloatingSearch
import com.norletia.pro.browser.openFloatingSearch

class OpenSuggestion(
    private val item: Suggest.Item,
    private val vm: BrowserViewModel,
    private val q: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        q.value = ""
        // A non-blank URL wins: close floating search, then navigate there.
        if (item.url.isNotBlank()) {
            vm.openFloatingSearch(false)
            vm.navigateTo(item.url)
        } else {
            vm.submitFloatingSearch(item.text)
        }
    }
}
