/*
 * Submits a text fixed at construction as a floating search, after clearing the query field so the
 * field is empty again.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.submitFloatingSearch

class SubmitSearchText(
    private val vm: BrowserViewModel,
    private val t: String,
    private val q: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        q.value = ""
        vm.submitFloatingSearch(t)
    }
}
