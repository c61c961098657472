/*
 * Pushes each emitted bookmark list into the view model's state, so bookmarks holds whichever list
 * was emitted last.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Bookmark
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BookmarkStateCollector(
    private val viewModel: BrowserViewModel
) : FlowCollector<List<Bookmark>> {

    override suspend fun emit(value: List<Bookmark>) {
        viewModel._state.update { it.copy(bookmarks = value) }
    }
}
