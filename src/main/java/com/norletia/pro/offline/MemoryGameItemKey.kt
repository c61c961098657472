/*
 * Adapts an index-and-item key function into an index-only key lookup.
 */
package com.norletia.pro.offline

class MemoryGameItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
