/*
 * A no-argument callback that opens the bookmarks window through MenuWindows.
 */
package com.norletia.pro.ui.navigation

import com.norletia.pro.ui.components.MenuWindows

internal object OpenBookmarksWindow : Function0<Unit> {
    override fun invoke() {
        MenuWindows.open("bookmarks")
    }
}
