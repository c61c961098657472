package com.norletia.pro.search

import com.norletia.pro.search.engine.AResult

class IndexedItemType(
    private val items: List<AResult>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        // Null counts as one shared type, so every item is reuse-compatible.
        return null
    }
}
