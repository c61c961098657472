/*
 * Adapts a flow of BrowserUiState into a flow of Int, forwarding each state's blocked-ad count
 * downstream, capped, so 150 is sent as 99.
 */
package com.norletia.pro.ui.menu

import com.norletia.pro.browser.BrowserUiState
import kotlinx.coroutines.flow.FlowCollector

class ShieldBadgeCollector(private val collector: FlowCollector<Int>) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        // the badge shows at most 99 blocked ads
        this.collector.emit(value.blockedAds.coerceAtMost(99))
    }
}
