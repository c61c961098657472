/*
 * Opens the bookmark URL through openFromScreen with the "bookmarks" source tag, then runs
 * onClose. Unlike the menu's Open action it takes no itemMenuId, so no menu state changes.
 */
package com.norletia.pro.settings

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFromScreen
import com.norletia.pro.data.model.Bookmark

internal class BookmarkOpenAction(private val vm: BrowserViewModel, private val bm: Bookmark, private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { vm.openFromScreen(bm.url, "bookmarks"); onClose() }
}
