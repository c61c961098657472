/*
 * Adapts a per-item content-type function to an index lookup; the index must be within the bounds
 * of items.
 */
package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.InstalledExt

internal class IndexedContentType(
    private val contentType: (InstalledExt) -> Any?,
    private val items: List<InstalledExt>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
