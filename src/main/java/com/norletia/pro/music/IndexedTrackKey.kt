package com.norletia.pro.music

/** Key provider for [LazyListScope.items]: applies [key] to the item at each index. */
class IndexedTrackKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
