/*
 * Turns a per-pair content type function into an index-based one for lazy lists.
 */
package com.norletia.pro.livetv

internal class PickerItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
