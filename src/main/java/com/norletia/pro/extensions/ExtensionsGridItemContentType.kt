package com.norletia.pro.extensions

/* Lazy grid content lambdas for the plug-in grid */

internal class ExtensionsGridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the content type of items[index]. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
