/*
 * Saves the current page as a bookmark, then closes the add-page sheet by passing false.
 */
package com.norletia.pro.ui.sheets

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.addBookmark
import com.norletia.pro.browser.openAddPageSheet

internal class AddBookmarkAction(private val vm: BrowserViewModel) : () -> Unit {
    override fun invoke() { vm.addBookmark(); vm.openAddPageSheet(false) }
}
