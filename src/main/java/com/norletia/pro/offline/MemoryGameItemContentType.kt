package com.norletia.pro.offline

class MemoryGameItemContentType(
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before null is returned.
     */
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
