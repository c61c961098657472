package com.norletia.pro.browser

import com.norletia.pro.settings.Prefs360
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Collects list snapshots (tabs + activeTabId) and saves the current tabs and active tab id via
 * [com.norletia.pro.browser.IncognitoVault], and the tab ids via PlaybackResume.
 */
internal class TabSaveCollector(private val viewModel: BrowserViewModel) : FlowCollector<List<Any>> {
    override suspend fun emit(value: List<Any>) {
        // Nothing is saved before restore finishes or while crashRestore is pending.
        if (viewModel.state.value.tabsRestored && viewModel.crashRestore == null) {
            // The emitted snapshot only triggers the save; tabs and activeId come from current
            // state.
            val tabs = viewModel.state.value.tabs
            val activeId = viewModel.state.value.activeTabId
            // Disk writes run on IO; any failure is swallowed so collection keeps going.
            withContext(Dispatchers.IO) {
                try {
                    val restoreTor = Prefs360.get(viewModel.getApplication(), "restore_tor_tabs")
                    IncognitoVault.save(viewModel.getApplication(), tabs, restoreTor, activeId)
                    PlaybackResume.save(viewModel.getApplication(), tabs.map { it.id }.toSet())
                } catch (_: Throwable) { }
            }
        }
    }
}
