/*
 * Two URL-based key selectors whose prefixes keep their keys apart for equal URLs.
 */
package com.norletia.pro.home



val highlightKey: ((HighlightItem) -> Any) = { it: HighlightItem -> "r_${it.url}" }

@get:JvmName("getNewsHighlightKey")
val HighlightKey: (HighlightItem) -> String = {
    "n_${it.url}"
}
