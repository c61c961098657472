/*
 * Adapts an item-based span function to the index-based form a lazy grid's span callback takes,
 * looking the item up in the captured list.
 */
package com.norletia.pro.extensions

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/* Lazy grid content lambdas for the plug-in grid */

internal class ExtensionsGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed through unchanged, so the wrapped function can still read values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
