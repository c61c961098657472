/*
 * Turns a per-item key function into the index-based key lookup a lazy grid needs.
 */
package com.norletia.pro.filedrop

internal class FileDropKeyAt(private val key: (FileDrop.Item) -> Any, private val items: List<FileDrop.Item>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
