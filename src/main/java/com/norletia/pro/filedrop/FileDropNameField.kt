/*
 * Formats an item's name wrapped in double quotes.
 */
package com.norletia.pro.filedrop

internal object FileDropNameField : (FileDrop.Item) -> CharSequence {
    override fun invoke(it: FileDrop.Item) = "\"${it.name}\""
}
