/*
 * Mirrors each emitted Boolean into the state's isPaywallActive flag through an atomic update of
 * the view model's state.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PaywallActiveCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(isPaywallActive = value) }
    }
}
