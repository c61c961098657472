/*
 * Span provider that makes any lazy grid item take four columns.
 */
package com.norletia.pro.ott

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** The item spans four grid columns. */
object OttHubScreenFullSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * Returns the same four-column span whatever the scope holds.
     */
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(4)
}
