/*
 * Turns a span function taking the span scope, index and item into one taking only scope and
 * index, fetching the item itself.
 */
package com.norletia.pro.offline

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MemoryGameItemSpan(
    private val span: LazyGridItemSpanScope.(Int, String) -> GridItemSpan,
    private val items: List<String>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
