package com.norletia.pro.browser

/**
 * PURE (android-free). Composes the body a PAGE share sends to other apps:
 * the trimmed selection if any, with the http(s) page URL appended when it is
 * not already part of the selection; the URL alone if there is no selection;
 * the title if there is neither. Selection and URL are each capped at 4000
 * characters, the title at 400.
 */
object PageShare {
    fun body(title: String?, text: String?, url: String?): String {
        val sel = (text ?: "").trim().take(4000)
        // A URL that is not http(s), such as file: or javascript:, is dropped, so the share falls
        // back to the selection or the title.
        val u = (url ?: "").trim().takeIf { it.isEmpty() || it.startsWith("http://") || it.startsWith("https://") }.orEmpty().take(4000)
        return when {
            sel.isEmpty() && u.isEmpty() -> (title ?: "").trim().take(400)
            sel.isEmpty() -> u
            u.isEmpty() -> sel
            // This keeps the URL from being sent twice when it is already in the selection.
            sel.contains(u) -> sel
            else -> "$sel\n$u"
        }
    }
}
