/*
 * Singleton no-argument callback that asks MenuWindows to open the window keyed "bookmarks".
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

/** نظام فتح نافذة المفضلة. */
object OpenBookmarksMenu : () -> Unit {
    override fun invoke() {
        MenuWindows.open("bookmarks")
    }
}
