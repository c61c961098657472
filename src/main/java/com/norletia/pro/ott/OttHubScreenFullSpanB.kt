/*
 * Same four-column span provider as OttHubScreenFullSpan, kept as a separate object.
 */
package com.norletia.pro.ott

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** The item spans four grid columns. */
object OttHubScreenFullSpanB : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * Always returns GridItemSpan(4), whatever the scope holds.
     */
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(4)
}
