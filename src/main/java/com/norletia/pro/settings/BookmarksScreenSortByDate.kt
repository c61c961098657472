/*
 * Click handler that first closes the overflow menu, then has the view model sort the bookmarks by
 * date.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.sortBookmarksByDate

internal class BookmarksScreenSortByDate(
    private val vm: BrowserViewModel,
    private val overflowState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overflowState.value = false
        vm.sortBookmarksByDate()
    }
}
