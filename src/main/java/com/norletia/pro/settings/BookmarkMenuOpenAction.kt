/*
 * Click handler that opens this bookmark's menu by storing its id in itemMenuId. The state holds a
 * single id, so this replaces any previously opened bookmark.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.Bookmark

internal class BookmarkMenuOpenAction(private val bm: Bookmark, private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() { itemMenuId.value = bm.id }
}
