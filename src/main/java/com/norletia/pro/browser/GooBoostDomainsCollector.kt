/*
 * Stores each emitted domain set in the view model's state as gooBoostDomains, replacing the
 * previous set in one atomic update.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GooBoostDomainsCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<Set<String>> {

    override suspend fun emit(value: Set<String>) {
        viewModel._state.update { it.copy(gooBoostDomains = value) }
    }
}
