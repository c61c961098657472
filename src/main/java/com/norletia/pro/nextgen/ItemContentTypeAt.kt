/*
 * Adapts an item-to-content-type function into a lookup by index into items.
 */
package com.norletia.pro.nextgen

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
