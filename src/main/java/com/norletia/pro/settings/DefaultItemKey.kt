/*
 * Key function that ignores its argument and returns null for every item, null included.
 */
package com.norletia.pro.settings

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
