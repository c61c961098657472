/*
 * Turns a per-item content-type function into an index lookup on items; indexes out of range
 * throw.
 */
package com.norletia.pro.settings

class ContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
