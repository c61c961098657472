/*
 * Turns a per-item key function into an index lookup on items; indexes out of range throw.
 */
package com.norletia.pro.settings

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
