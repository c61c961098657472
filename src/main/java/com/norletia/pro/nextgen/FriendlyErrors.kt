package com.norletia.pro.nextgen

/**
 * User-facing error messages. These intentionally never include exception class names, built-in
 * sentinel strings (e.g. "INTERNET_DISCONNECTED, domain: 4"), status-code tokens, or backend tags —
 * those are mapped to short, human, actionable wording instead.
 */
object FriendlyErrors {
    const val OFFLINE = "You're offline. Calculator, downloads, saved pages, settings, history and open tabs still work."
    const val SEARCH = "Search service temporarily unavailable."
    const val AI = "AI service unavailable."
    const val MEDIA_NO_DIRECT = "This site does not allow direct media access."
    const val MEDIA_NOT_DETECTED = "This media cannot be detected."
    const val DOWNLOAD_UNAVAILABLE = "Download unavailable for this media."
    const val CAST_NOT_FOUND = "Casting device not found."

    /** Map a raw page/navigation error (Chromium net error names, exception text) to friendly copy. */
    fun forPage(raw: String?, online: Boolean = true): String {
        // Null becomes empty, matches nothing and gets the generic message unless offline.
        val r = raw.orEmpty()
        return when {
            // Branches are tried in order, so the offline flag or a disconnected token wins even
            // when the text also mentions a host or timeout.
            !online || r.contains("INTERNET_DISCONNECTED", true) ->
                "You're offline. Reconnect and tap Retry."
            // Any text containing "host" lands here before the timeout check, so a timeout naming
            // a host reads as "Can't find this site".
            r.contains("NAME_NOT_RESOLVED", true) || r.contains("host", true) ->
                "Can't find this site. Check the address or your connection."
            r.contains("TIMED_OUT", true) || r.contains("timeout", true) ->
                "The site is taking too long to respond."
            r.contains("CONNECTION_REFUSED", true) || r.contains("CONNECTION_RESET", true) ||
                r.contains("CONNECTION_CLOSED", true) -> "The site refused the connection. It may be down."
            r.contains("renderer", true) || r.contains("crash", true) ||
                r.contains("memory", true) -> "This page stopped unexpectedly (the phone may be low on memory)."
            else -> "This page couldn't be loaded right now."
        }
    }

    /** Map a raw search-backend error token to friendly copy. */
    fun forSearch(raw: String?): String = when {
        // Null is treated as a search failure, not offline.
        raw == null -> SEARCH
        raw.contains("offline", true) || raw.contains("UnknownHost", true) ||
            raw.contains("resolve host", true) -> OFFLINE
        else -> SEARCH
    }
}
