package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

/**
 * Holds the incognito tabs in memory only, so they outlive the Activity
 * instance. Nothing that passes through here is written to disk.
 */
object IncognitoSession {

    /**
     * Volatile so a read on any thread sees the last assigned list; the list is replaced whole,
     * never mutated.
     */
    @Volatile
    private var tabs: List<BrowserTab> = emptyList()

    /** Picks out the incognito subset of [all], with transient page state reset. */
    fun pick(all: List<BrowserTab>): List<BrowserTab> =
        all.filter { it.isIncognito }.map {
            // Loading and navigation flags are cleared so a restored tab does not show stale page
            // state.
            it.copy(isLoading = false, canGoBack = false, canGoForward = false, progress = 0)
        }

    fun remember(all: List<BrowserTab>) {
        tabs = pick(all)
    }

    fun snapshot(): List<BrowserTab> = tabs

    fun clear() {
        tabs = emptyList()
    }
}
