/*
 * Turns a per-item span function into an index-based one over items.
 */
package com.norletia.pro.ott

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class OttHubScreenSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the scope through unchanged together with items[i]; an out-of-range index throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan = span(scope, items[i])
}
