/*
 * Turns an item-to-key function into a lookup by index into items.
 */
package com.norletia.pro.nextgen

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
