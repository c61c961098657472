/*
 * Converts an item-based span function into the index-based form a lazy grid calls, passing
 * items[index] as the item; an out-of-range index throws.
 */
package com.norletia.pro.extensions

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.norletia.pro.extensions.store.InstalledExt

internal class IndexedSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<InstalledExt>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
