/*
 * Lazy-grid item content for one result. It takes the result at the given index and shows it as an
 * ImageCard, whose action navigates to that result's url.
 */
package com.norletia.pro.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult

class IndexedItemContent(
    private val items: List<AResult>,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must be within items, or the list lookup throws.
        val result = items[index]
        ImageCard(result, NavigateToResult(vm, result))
    }
}
