/*
 * Fills the add dropdown with three entries whose handlers each set addMenuState to false and then
 * raise folderDialogState, raise directOpenState, or add a bookmark.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norletia.pro.browser.BrowserViewModel

// Content of the "add" dropdown menu on the bookmarks screen.
internal class BookmarksScreenAddMenu(
    private val addMenuState: MutableState<Boolean>,
    private val folderDialogState: MutableState<Boolean>,
    private val directOpenState: MutableState<Boolean>,
    private val vm: BrowserViewModel
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Wrapped in remember without keys, so the handler built on first composition is reused,
        // along with the state objects passed in at that time.
        DropdownMenuItem(
            text = { Text("New folder") },
            onClick = remember { BookmarksScreenNewFolder(this.addMenuState, this.folderDialogState) }
        )
        DropdownMenuItem(
            text = { Text("Open directly") },
            onClick = remember { BookmarksScreenDirectOpen(this.addMenuState, this.directOpenState) }
        )
        // Not remembered, so a fresh handler is built on every recomposition.
        DropdownMenuItem(
            text = { Text("Add bookmark") },
            onClick = BookmarksScreenAddBookmark(this.vm, this.addMenuState)
        )
    }
}
