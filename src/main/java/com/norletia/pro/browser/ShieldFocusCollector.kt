/*
 * Forwards each change of active tab id to Shield, skipping repeats by comparing against the
 * model's lastShieldFocus.
 */
package com.norletia.pro.browser

import com.norletia.pro.shield.Shield

import kotlinx.coroutines.flow.FlowCollector

internal class ShieldFocusCollector(
    private val model: BrowserViewModel,
) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        if (value.activeTabId != model.lastShieldFocus) {
            // Recorded before the call, so a failing Shield call is not retried for that tab.
            model.lastShieldFocus = value.activeTabId
            runCatching { Shield.focusTab(value.activeTabId) }
        }
    }
}
