/*
 * Action that opens a tab whose kind comes from the mode value read at invocation, not at
 * construction.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableIntState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.newTorrentTab
import com.norletia.pro.browser.newTorTab

// Modes: 1 = torrent, 2 = incognito, 3 = Tor, anything else = normal tab.
private class NewTabAction(
    private val vm: BrowserViewModel,
    private val modeState: MutableIntState,
) : () -> Unit by ({
    /**
     * Mode 2 reaches the else branch with true, while 0 passes false.
     */
    when (modeState.intValue) {
        3 -> vm.newTorTab()
        1 -> vm.newTorrentTab()
        else -> vm.newTab(modeState.intValue == 2)
    }
})
