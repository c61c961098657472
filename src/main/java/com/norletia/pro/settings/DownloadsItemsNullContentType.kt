package com.norletia.pro.settings

/* Default content type of a lazy list item: none. */
object DownloadsItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares the same absent content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
