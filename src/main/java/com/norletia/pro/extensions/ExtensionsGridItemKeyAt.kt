package com.norletia.pro.extensions

/* Lazy grid content lambdas for the plug-in grid */

internal class ExtensionsGridItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Keys must stay unique across items, since the lazy grid keys item state by them.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
