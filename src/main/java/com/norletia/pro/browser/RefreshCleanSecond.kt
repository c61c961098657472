/*
 * Supplies a highlight's url as the second selector RefreshNewsTopCollector hands to
 * SafeGuard.filterEntries.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem

internal object RefreshCleanSecond : (HighlightItem) -> String {
    override fun invoke(p1: HighlightItem): String = p1.url
}
