/*
 * Joins a highlight's title and summary with one space between.
 */
package com.norletia.pro.browser

import com.norletia.pro.home.HighlightItem

internal object NewsTopCleanTitle : (HighlightItem) -> String {
    override fun invoke(h: HighlightItem): String = "${h.title} ${h.summary}"
}
