/*
 * Turns an index into a key by applying key to that history item.
 */
package com.norletia.pro.tempmail

private class HistoryItemKeyAt(
    private val key: (TempMailUi.Hist) -> String,
    private val items: List<TempMailUi.Hist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
