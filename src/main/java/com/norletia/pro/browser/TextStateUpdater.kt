/*
 * Copies each emitted string into the UI state's drmWvBackendText and leaves every other field
 * unchanged, and update retries the copy on concurrent writes.
 */
package com.norletia.pro.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class TextStateUpdater(private val viewModel: BrowserViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { it.copy(drmWvBackendText = value) }
    }
}
