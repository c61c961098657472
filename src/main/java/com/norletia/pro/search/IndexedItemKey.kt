/*
 * Turns an (index, result) key function into an index-only one by looking up items[index].
 */
package com.norletia.pro.search

import com.norletia.pro.search.engine.AResult

class IndexedItemKey(
    private val key: (Int, AResult) -> Any,
    private val items: List<AResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
