/*
 * Maps a lazy-list index to a content type by applying the given function to the item at that
 * index.
 */
package com.norletia.pro.music

class ItemContentTypeAt(

        private val contentType: (Any?) -> Any?,

        items: List<*>,

    ) : (Int) -> Any? {

    private val items = items

    override operator fun invoke(i: Int): Any? = contentType(items[i])

}
