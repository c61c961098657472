package com.norletia.pro.search

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside the captured list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
