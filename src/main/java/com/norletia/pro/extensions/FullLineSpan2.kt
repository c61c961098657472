/*
 * Same full-line span as FullLineSpan: each item takes scope.maxLineSpan cells, filling its grid
 * line.
 */
package com.norletia.pro.extensions

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object FullLineSpan2 : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)
}
