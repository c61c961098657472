/*
 * Composable body of one bookmark's dropdown menu, with four items whose click handlers are this
 * package's action classes. Every handler gets the same itemMenuId state, and all four set it to
 * null, so picking any item dismisses the menu.
 */
package com.norletia.pro.settings

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.Bookmark

internal class BookmarkItemMenuContent(private val vm: BrowserViewModel, private val bm: Bookmark, private val onClose: () -> Unit, private val itemMenuId: MutableState<String?>, private val context: Context) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Open is the only item that also runs onClose, after the URL has been handed to the view
        // model.
        DropdownMenuItem(text = { Text("Open") }, onClick = BookmarkMenuOpenItemAction(vm, bm, onClose, itemMenuId))
        DropdownMenuItem(text = { Text("Copy link") }, onClick = BookmarkCopyLinkAction(context, bm, vm, itemMenuId))
        DropdownMenuItem(text = { Text("Share") }, onClick = BookmarkShareAction(context, bm, itemMenuId))
        DropdownMenuItem(text = { Text("Remove") }, onClick = BookmarkRemoveAction(vm, bm, itemMenuId))
    }
}
