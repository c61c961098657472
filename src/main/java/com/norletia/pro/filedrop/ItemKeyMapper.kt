/*
 * Adapts an item-based key function to the index-based form lazy lists take.
 */
package com.norletia.pro.filedrop

class ItemKeyMapper(
    private val key: (FileDrop.Item) -> Any,
    private val items: List<FileDrop.Item>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
