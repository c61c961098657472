/*
 * Turns an item-based contentType function into an index-based one by looking up items[i] and
 * passing that item on.
 */
package com.norletia.pro.smart

public class IndexedContentType(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
 override fun invoke(i: Int): Any? {
   // An index outside items throws IndexOutOfBoundsException, as with any List get.
   return contentType(items[i])
 }
}
