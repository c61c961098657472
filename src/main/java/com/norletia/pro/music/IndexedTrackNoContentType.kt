package com.norletia.pro.music

/** Content type provider for [LazyListScope.items]: no content type for any item. */
class IndexedTrackNoContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The lookup still throws for an out-of-range index. The result is always null.
        items[i]
        return null
    }
}
