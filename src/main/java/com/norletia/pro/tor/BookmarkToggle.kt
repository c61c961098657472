/*
 * Action that toggles a Tor bookmark for a non-null URL, then toasts whether it was added or
 * removed.
 */
package com.norletia.pro.tor

import android.webkit.WebView

internal class BookmarkToggle(private val url: String?, private val activity: TorBrowserActivity,
                                     private val w: WebView) : () -> Unit {
    override fun invoke() {
        url?.let {
            // The bookmark name falls back to the URL when the page has no title.
            val added = TorBookmarks.toggle(activity, w.title ?: it, it)
            activity.toast(if (added) "Bookmarked (Tor bookmarks)" else "Bookmark removed")
        }
    }
}
