/*
 * Looks up the item at an index and hands it to contentType, returning that null result.
 */
package com.norletia.pro.tempmail

internal class HistoryItemContentTypeAt(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any?>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
