/*
 * Open action for the item menu. It first clears itemMenuId, then asks the view model to open the
 * bookmark URL with the source tag "bookmarks", and finally runs onClose.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFromScreen
import com.norletia.pro.data.model.Bookmark

internal class BookmarkMenuOpenItemAction(private val vm: BrowserViewModel, private val bm: Bookmark, private val onClose: () -> Unit, private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() { itemMenuId.value = null; vm.openFromScreen(bm.url, "bookmarks"); onClose() }
}
