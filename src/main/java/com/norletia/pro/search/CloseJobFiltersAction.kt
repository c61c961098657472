/*
 * Dismisses the dialog without calling setJobFilters, so the draft selection stays uncommitted.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.openJobFilters
import com.norletia.pro.browser.BrowserViewModel

/** Closes the job filters dialog. */
internal class CloseJobFiltersAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        vm.openJobFilters(false)
    }
}
