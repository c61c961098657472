/*
 * Case-insensitive sort key built from the item's lowercased name.
 */
package com.norletia.pro.filedrop

internal object FileDropNameKey : (FileDrop.Item) -> Comparable<*> {
    override fun invoke(it: FileDrop.Item) = it.name.lowercase()
}
