/*
 * Adapts an item-based content-type function to the index-based form lazy lists take.
 */
package com.norletia.pro.filedrop

class ItemContentTypeMapper(
    private val contentType: (FileDrop.Item) -> Any?,
    private val items: List<FileDrop.Item>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
