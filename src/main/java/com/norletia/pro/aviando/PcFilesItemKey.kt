/*
 * Turns a list index into a key by applying key to the item at that index.
 */
package com.norletia.pro.aviando

class PcFilesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
