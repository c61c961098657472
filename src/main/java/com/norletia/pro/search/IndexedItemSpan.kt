/*
 * Turns a span function that takes the scope, index and result into the grid's (scope, index) span
 * callback. It does this by reading the result at that index from items.
 */
package com.norletia.pro.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.norletia.pro.search.engine.AResult

class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, AResult) -> GridItemSpan,
    private val items: List<AResult>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // The index must be within items.
        return span(scope, i, items[i])
    }
}
