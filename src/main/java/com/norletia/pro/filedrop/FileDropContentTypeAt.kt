/*
 * Adapts a per-item content-type function into an index lookup over the given list.
 */
package com.norletia.pro.filedrop

internal class FileDropContentTypeAt(private val contentType: (FileDrop.Item) -> Any?, private val items: List<FileDrop.Item>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
