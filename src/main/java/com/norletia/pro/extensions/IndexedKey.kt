package com.norletia.pro.extensions

import com.norletia.pro.extensions.store.InstalledExt

/** Maps an item index to the key of the item at that index. */
internal class IndexedKey(
    private val key: (InstalledExt) -> Any,
    private val items: List<InstalledExt>,
) : (Int) -> Any {
    /**
     * Throws if the index is past the end of items.
     */
    override fun invoke(index: Int) = key(items[index])
}
