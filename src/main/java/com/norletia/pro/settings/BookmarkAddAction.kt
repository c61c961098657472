/*
 * Adds a bookmark from the title and URL held in the dialog's states, with the incognito flag,
 * then hides the dialog.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.addBookmarkManual

internal class BookmarkAddAction(
    private val vm: BrowserViewModel,
    private val inIncognito: Boolean,
    private val directTitle: MutableState<String>,
    private val directUrl: MutableState<String>,
    private val directOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.addBookmarkManual(directTitle.value, directUrl.value, inIncognito)
        // This runs only after the add call returns, so a throw from it leaves the dialog open.
        directOpen.value = false
    }
}
