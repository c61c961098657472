package com.norletia.pro.settings

/* Maps a list index to the content type of the item at that index. */
class DownloadsItemsContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The same bounds rule applies: an i outside items' indices throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
