/*
 * Remove action for the item menu. It clears itemMenuId to dismiss the menu, then deletes the
 * bookmark through the view model by its id rather than its URL.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.deleteBookmark
import com.norletia.pro.data.model.Bookmark

internal class BookmarkRemoveAction(private val vm: BrowserViewModel, private val bm: Bookmark, private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() { itemMenuId.value = null; vm.deleteBookmark(bm.id) }
}
