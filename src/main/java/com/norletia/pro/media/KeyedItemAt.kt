/*
 * Turns a two-argument key function into an index-only lookup over a fixed media list.
 */
package com.norletia.pro.media

class KeyedItemAt(
    private val key: (Int, DetectedMedia) -> Any,
    private val items: List<DetectedMedia>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
