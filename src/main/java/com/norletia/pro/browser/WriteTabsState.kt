package com.norletia.pro.browser

import android.app.Application
import com.norletia.pro.data.model.BrowserTab

/**
 * Persists the tab list (plus a backup) and the active tab id to prefs.
 * The tab list is only written when it changed, unless [force] is set.
 */
suspend fun BrowserViewModel.writeTabsState(
    tabs: List<BrowserTab>,
    force: Boolean,
    active: String?,
) {
    val json = TabPersistence.encode(tabs)
    // Comparing encoded JSON skips redundant writes; lastSavedTabsJson updates only after the
    // prefs write.
    if (json != lastSavedTabsJson || force) {
        TabPersistence.writeBackup(getApplication<Application>(), json)
        prefs.putString("tabs_json_v3", json)
        lastSavedTabsJson = json
        // Drop stored state of tabs that are no longer in the list.
        runCatching {
            TabStateStore.retainOnly(getApplication<Application>(), tabs.map { it.id }.toSet())
        }
    }
    // The active id is written on every call, even when the list is unchanged.
    prefs.putString("active_tab_v3", active.orEmpty())
}
