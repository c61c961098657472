package com.norletia.pro.ott

/** Looks up the key of the item at an index. */
class OttHubScreenKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
