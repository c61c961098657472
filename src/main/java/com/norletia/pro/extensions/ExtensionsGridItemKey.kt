package com.norletia.pro.extensions

/* Lazy grid content lambdas for the plug-in grid */

internal class ExtensionsGridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a grid index to the key of items[index]. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
