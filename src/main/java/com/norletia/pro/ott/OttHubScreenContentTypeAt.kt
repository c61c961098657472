/*
 * Maps index i to contentType(items[i]); an out-of-range index throws.
 */
package com.norletia.pro.ott

class OttHubScreenContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
