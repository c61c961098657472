/*
 * Action that copies a non-null URL to the system clipboard as plain text and confirms with a
 * toast; a null URL does nothing.
 */
package com.norletia.pro.tor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class CopyLink(private val url: String?, private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        url?.let {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("url", it))
            activity.toast("Link copied")
        }
    }
}
