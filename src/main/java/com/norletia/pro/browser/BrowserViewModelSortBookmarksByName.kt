/*
 * Orders bookmarks by title ignoring case, since both titles are lowercased first.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.Bookmark

private class BrowserViewModelSortBookmarksByName() : Comparator<Bookmark> {
	override fun compare(a: Bookmark, b: Bookmark): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
