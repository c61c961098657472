package com.norletia.pro.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel

suspend fun collectRowState(
    rowState: LazyListState,
    state: BrowserUiState,
    vm: BrowserViewModel
) {
    // Reacts to scrolling of the highlight row
    snapshotFlow { rowState.firstVisibleItemIndex }.collect { idx ->
        val h = state.highlightItems.getOrNull(idx)
        // getOrNull skips indexes past the list end, so an empty list never throws here.
        if (h != null) {
            vm.etudesBlocIfMeters(h.etudes, h.bloc)
        }
    }
}
