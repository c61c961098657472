package com.norletia.pro.ui.navigation

import com.norletia.pro.data.model.BrowserTab

/**
 * Order and the pure "tab count" rule of the bottom nav.
 */
object BottomNav {

    /** The nav display order. The Tabs badge is [tabCount]. */
    val ORDER = listOf("Back", "Home", "Refresh", "Menu", "Tabs", "Forward")

    /**
     * Open tabs counted on the Tabs button for the active tab's mode:
     * only tabs whose incognito flag matches the active tab's; with no
     * active/unknown tab, only non-incognito tabs are counted.
     */
    fun tabCount(tabs: List<BrowserTab>, activeTabId: String?): Int {
        val active = tabs.firstOrNull { it.id == activeTabId }
        // An id that matches no tab acts like a null id, so the count falls back to non-incognito
        // tabs.
        val inc = active?.isIncognito ?: false
        // Example: two normal tabs plus one incognito tab count 1 when the incognito tab is
        // active, else 2.
        return tabs.count { it.isIncognito == inc }
    }
}
