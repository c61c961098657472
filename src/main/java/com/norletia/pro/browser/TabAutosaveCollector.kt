/*
 * Gates tab-list remembering on the view model's restore flag, which is read live rather than from
 * the emitted list.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects state.tabs and calls [com.norletia.pro.browser.IncognitoSession.remember] if tabsRestored.
 */
internal class TabAutosaveCollector(private val viewModel: BrowserViewModel) : FlowCollector<List<BrowserTab>> {
    override suspend fun emit(value: List<BrowserTab>) {
        // Lists emitted before tabs are restored are dropped, not queued for later.
        if (viewModel.state.value.tabsRestored) IncognitoSession.remember(value)
    }
}
