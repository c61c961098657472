/*
 * Click handler for the add menu's bookmark entry: it hides the menu by clearing the shared flag,
 * then calls addBookmark on the view model.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.addBookmark
import com.norletia.pro.browser.addBookmark

internal class BookmarksScreenAddBookmark(
    private val vm: BrowserViewModel,
    private val addMenuState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addMenuState.value = false
        vm.addBookmark()
    }
}
