/*
 * Copies each emitted battery limit into the view model's state, replacing batteryLimit through an
 * atomic state update.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BatteryLimitCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        viewModel._state.update { it.copy(batteryLimit = value) }
    }
}
