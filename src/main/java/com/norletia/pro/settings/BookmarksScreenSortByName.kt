/*
 * Click handler that first closes the overflow menu, then has the view model sort the bookmarks by
 * name.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.sortBookmarksByName

internal class BookmarksScreenSortByName(
    private val vm: BrowserViewModel,
    private val overflowState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overflowState.value = false
        vm.sortBookmarksByName()
    }
}
