/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.norletia.pro.nextgen

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
