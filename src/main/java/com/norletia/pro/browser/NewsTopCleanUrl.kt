/*
 * Returns a highlight's url unchanged, as a function object.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem

internal object NewsTopCleanUrl : (HighlightItem) -> String {
    override fun invoke(h: HighlightItem): String = h.url
}
