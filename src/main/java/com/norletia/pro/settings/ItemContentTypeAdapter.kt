/*
 * Turns a per-item content-type function into an index-based one by first looking the item up in
 * items.
 */
package com.norletia.pro.settings

import com.norletia.pro.downloads.DlItem

class ItemContentTypeAdapter(
    private val contentType: (DlItem) -> Any?,
    private val items: List<DlItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val i = items[index]
        return contentType(i)
    }
}
