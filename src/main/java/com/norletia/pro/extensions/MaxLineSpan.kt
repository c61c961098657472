/*
 * Makes a lazy-grid item span the whole line, using the scope's maxLineSpan.
 */
package com.norletia.pro.extensions

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private object MaxLineSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(item: LazyGridItemSpanScope) =
        GridItemSpan(item.maxLineSpan)
}
