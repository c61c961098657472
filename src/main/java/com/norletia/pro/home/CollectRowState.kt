package com.norletia.pro.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.setHighlightPage

suspend fun collectRowState(
    rowState: LazyListState,
    state: BrowserUiState,
    vm: BrowserViewModel
) {
    // Reacts to scrolling of the highlight row: the first visible highlight becomes the shown page
    snapshotFlow { rowState.firstVisibleItemIndex }.collect { idx ->
        val h = state.highlights.getOrNull(idx)
        // getOrNull skips indexes past the list end, so an empty list never throws here.
        if (h != null) {
            vm.setHighlightPage(idx)
        }
    }
}
