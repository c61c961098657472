package com.norletia.pro.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * النافذة المفتوحة حالياً من القائمة (route) وعنوانها.
 */
object MenuWindows {
    var route by mutableStateOf<String?>(null)
    fun open(r: String) {
        // Reopening the current route does nothing, so other open layers stay untouched.
        if (route == r) return
        // يُغلق كل ما هو مفتوح قبل فتح النافذة الجديدة.
        MenuStack.closeAll()
        // Set after closeAll, because closeAll clears route through close.
        route = r
    }
    fun close() { route = null }
    /**
     * Unknown routes only get their first letter uppercased, e.g. "news" → "News".
     */
    fun titleOf(r: String): String = when (r) {
        "downloads" -> "Downloads"
        "history" -> "History"
        "bookmarks" -> "Bookmarks"
        "tts" -> "Text to Speech"
        "translator" -> "Translator"
        "extensions" -> "Extensions"
        "settings" -> "Settings"
        else -> r.replaceFirstChar { it.uppercase() }
    }
}
