package com.norletia.pro.music

// Every item shares the default (null) content type.
private class ItemContentTypes(private val items: List<Track>) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range i before null is returned.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
