/*
 * Fills the sort dropdown with two entries; each handler clears overflowState to close the menu
 * and then asks the view model to reorder bookmarks by name or by date.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

// Content of the overflow (sort) dropdown menu on the bookmarks screen.
internal class BookmarksScreenOverflowMenu(
    private val vm: BrowserViewModel,
    private val overflowState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Neither handler is remembered, so new instances are created on each recomposition of
        // this menu.
        DropdownMenuItem(
            text = { Text("Sort by name") },
            onClick = BookmarksScreenSortByName(this.vm, this.overflowState)
        )
        DropdownMenuItem(
            text = { Text("Sort by date") },
            onClick = BookmarksScreenSortByDate(this.vm, this.overflowState)
        )
    }
}
