package com.norletia.pro.settings

/* Maps a list index to the key of the item at that index. */
class DownloadsItemsKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must lie in 0 until items.size, or this throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
