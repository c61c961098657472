/*
 * Supplies a highlight's title as the first selector RefreshNewsTopCollector hands to
 * SafeGuard.filterEntries.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem

internal object RefreshCleanFirst : (HighlightItem) -> String {
    override fun invoke(p1: HighlightItem): String = p1.title
}
