/*
 * Share action that closes the item menu and then starts a system chooser to send the bookmark URL
 * as plain text.
 */
package com.norletia.pro.settings

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.Bookmark

internal class BookmarkShareAction(private val context: Context, private val bm: Bookmark, private val itemMenuId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        itemMenuId.value = null
        // NEW_TASK is added because the context is any Context, not necessarily an activity.
        // Failures such as an exception from startActivity are swallowed here.
        runCatching {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, bm.url)
            context.startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
