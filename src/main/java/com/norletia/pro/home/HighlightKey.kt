package com.norletia.pro.home

/**
 * Items sharing a url give equal keys, which lazy lists reject.
 */
val highlightKey: ((HighlightItem) -> Any) = { it: HighlightItem -> "r_${it.url}" }
