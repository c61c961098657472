package com.norletia.pro.browser

/**
 * Orders entries newest-first by [TabWebViewManager.Entry.lastUsed].
 */
internal class LastUsedDescending : Comparator<TabWebViewManager.Entry> {

    /**
     * Swapping the arguments inverts natural order, so lastUsed 20 sorts before 10.
     */
    override fun compare(a: TabWebViewManager.Entry, b: TabWebViewManager.Entry): Int =
        compareValues(b.lastUsed, a.lastUsed)
}
