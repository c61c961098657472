/*
 * Adapts a span function that takes a tab into the index-based form LazyGrid expects, looking up
 * each index in items.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import com.norletia.pro.data.model.BrowserTab

/**
 * An index outside items makes the lookup throw.
 */
private class TabGridSpan(
    private val span: (
        androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        BrowserTab,
    ) -> GridItemSpan,
    private val items: List<BrowserTab>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> GridItemSpan by (
    { lazyGridItemSpanScope, idx: Int ->
        span(lazyGridItemSpanScope, items[idx])
    }
)
