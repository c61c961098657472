/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.norletia.pro.nextgen

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
