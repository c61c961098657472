/*
 * Adapts a per-item span function, called with the grid's span scope as receiver, into an
 * index-based span lookup private to this file.
 */
package com.norletia.pro.filedrop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FileDropSpanAt(private val span: LazyGridItemSpanScope.(FileDrop.Item) -> GridItemSpan, private val items: List<FileDrop.Item>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
