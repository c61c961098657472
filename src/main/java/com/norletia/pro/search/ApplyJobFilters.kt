package com.norletia.pro.search

import com.norletia.pro.browser.setJobFilters
import com.norletia.pro.browser.openJobFilters
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

/** Commits the selected filters to the view model and closes the dialog. */
internal class ApplyJobFilters(private val vm: BrowserViewModel, private val selected: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        vm.setJobFilters(selected.value)
        // Commits first, so the filters are already in the view model when closing.
        vm.openJobFilters(false)
    }
}
