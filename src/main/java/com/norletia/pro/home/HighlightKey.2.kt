package com.norletia.pro.home

/**
 * Lazy list key; items with the same url give equal keys, so urls must be distinct.
 */
val HighlightKey: (HighlightItem) -> String = {
    "n_${it.url}"
}
