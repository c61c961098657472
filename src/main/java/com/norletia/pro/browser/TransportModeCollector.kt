/*
 * Writes each emitted transport mode string into the view model's state, replacing the previous
 * transportMode value.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TransportModeCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(transportMode = value) }
    }
}
