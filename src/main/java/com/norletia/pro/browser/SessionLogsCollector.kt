/*
 * Replaces the state's sessionLogs with each emitted string, so earlier values are overwritten
 * rather than appended.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionLogsCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(sessionLogs = value) }
    }
}
