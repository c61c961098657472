/*
 * Holds the route strings for the app's top-level screens as compile-time constants, so the graph
 * and navigation calls share one spelling.
 */
package com.norletia.pro.ui.navigation

/** Top-level destinations reachable from the navigation graph. */
object Routes {
    const val BROWSER = "browser"
    const val SETTINGS = "settings"
    const val BOOKMARKS = "bookmarks"
    const val HISTORY = "history"
    const val DOWNLOADS = "downloads"
    const val EXTENSIONS = "extensions"
    const val TRANSLATOR = "translator"
    const val TTS = "tts"
    const val SHOP = "shop"
}
