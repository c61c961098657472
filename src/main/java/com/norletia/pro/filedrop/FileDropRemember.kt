/*
 * Encodes an item as one tab-separated line of name, URI, MIME type and size.
 */
package com.norletia.pro.filedrop

internal object FileDropRemember : (FileDrop.Item) -> CharSequence {
    /**
     * Tabs and newlines in the name become spaces, so the record stays on one line with four
     * fields.
     */
    override fun invoke(it: FileDrop.Item) =
        listOf(it.name.replace('\t', ' ').replace('\n', ' '), it.uri.toString(), it.mime, it.size.toString())
            .joinToString("\t")
}
