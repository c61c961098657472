/*
 * Turns an item-based key function into an index-based one, passing items[i] to key.
 */
package com.norletia.pro.smart

public class IndexedKey(private val key: Function1<Any?, Any>, private val items: List<*>) : Function1<Int, Any> {
 override fun invoke(i: Int): Any {
   return key(items[i])
 }
}
