/*
 * Adapts a span function that also needs the item into the two-argument span form a lazy grid
 * expects.
 */
package com.norletia.pro.ui.menu

private class GlassMenuGridSpan(
    val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * items[index] throws when the index is outside the list.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, index, items[index])
}
