/*
 * Returns null for any item, so all items get the same value.
 */
package com.norletia.pro.tempmail

internal object HistoryItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
