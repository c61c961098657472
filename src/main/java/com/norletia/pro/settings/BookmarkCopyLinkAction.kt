/*
 * Closes the bookmark's item menu, copies the bookmark URL to the system clipboard as plain text
 * labelled "Link", and shows a confirmation toast.
 */
package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.Bookmark

internal class BookmarkCopyLinkAction(private val context: Context, private val bm: Bookmark, private val vm: BrowserViewModel, private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        itemMenuId.value = null
        // Any exception from the clipboard service or the toast is swallowed. The menu still
        // closes because it was cleared first, and the toast appears only if setPrimaryClip
        // returned normally.
        runCatching {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Link", bm.url))
            vm.toast("Link copied")
        }
    }
}
