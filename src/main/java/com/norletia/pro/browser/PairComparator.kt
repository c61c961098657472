package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/** Equality check for autosave pairs (tabs, activeTabId): same tabs list instance and equal activeTabId. */
internal object PairComparator : (Pair<List<BrowserTab>, String>, Pair<List<BrowserTab>, String>) -> Boolean {
    /**
     * The list is compared by reference, so a new list with equal contents still counts as a
     * change.
     */
    override fun invoke(a: Pair<List<BrowserTab>, String>, b: Pair<List<BrowserTab>, String>) = a.first === b.first && a.second == b.second
}
