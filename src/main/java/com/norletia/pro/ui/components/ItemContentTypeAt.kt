package com.norletia.pro.ui.components


/**
 * Turns a per-item content-type function into an index-based one by looking up items[i], and
 * passes a null result straight through.
 */
internal class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }

}
