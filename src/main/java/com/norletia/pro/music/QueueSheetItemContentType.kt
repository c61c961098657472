package com.norletia.pro.music

// Every row shares the same (null) content type.
private class QueueSheetItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
