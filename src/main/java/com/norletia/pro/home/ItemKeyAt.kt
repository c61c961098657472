/*
 * Same index adapter for keys: applies key to the item at that index.
 */
package com.norletia.pro.home

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
