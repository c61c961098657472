/*
 * Wraps a bookmarks callback as a no-argument function object that forwards each call.
 */
package com.norletia.pro.ui.menu

internal class BookmarksAction(
    val onBookmarks: () -> Unit,
) : () -> Unit {
    override fun invoke() = onBookmarks()
}
