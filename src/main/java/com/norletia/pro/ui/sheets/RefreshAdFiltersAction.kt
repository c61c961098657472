/*
 * Forwards an invocation to the view model's refreshAdFilters, with no arguments or other effects.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.refreshAdFilters

internal class RefreshAdFiltersAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.refreshAdFilters() }
}
