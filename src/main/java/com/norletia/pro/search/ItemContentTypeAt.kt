package com.norletia.pro.search

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be within the captured list, or it throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
