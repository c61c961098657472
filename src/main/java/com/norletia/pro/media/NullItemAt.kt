/*
 * Maps each index to null, but still reads the item, so an out-of-range index throws.
 */
package com.norletia.pro.media

class NullItemAt(
    private val items: List<DetectedMedia>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
