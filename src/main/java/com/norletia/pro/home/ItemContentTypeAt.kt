/*
 * Turns an index into that item's content type through contentType; an index outside items throws.
 */
package com.norletia.pro.home

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
