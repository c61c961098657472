package com.norletia.pro.browser

import com.norletia.pro.nextgen.NetworkMonitor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [com.norletia.pro.nextgen.NetworkMonitor.online]: on a change from offline to online it waits
 * 1200ms, then retries the active tab if still online and the policy allows it. Uses current state
 * (tabs/activeTabId) after delay.
 */
internal class ReconnectRetryCollector(
    private val was: Ref.BooleanRef,
    private val viewModel: BrowserViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only an offline-to-online transition triggers a retry; repeated true values do nothing.
        if (value && !was.element) {
            delay(1_200)
            val s = viewModel.state.value
            val tab = s.tabs.find { it.id == s.activeTabId }
            val isBrowser = s.showHome || s.showNorletiaResults
            // Online is checked again because the connection may drop during the wait.
            if (NetworkMonitor.online.value && ReconnectPolicy.shouldRetry(tab?.errorKind, isBrowser)) {
                try { viewModel.retryTab() } catch (_: Throwable) {}
            }
        }
        // Recorded on every emission, including going offline, so the next true counts as a
        // reconnect.
        was.element = value
    }
}
