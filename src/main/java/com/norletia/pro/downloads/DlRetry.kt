package com.norletia.pro.downloads

/**
 * Pure download-failure heuristics.
 */
object DlRetry {
    const val EMPTY_MSG = "The server sent an empty file (0 B) — nothing was saved. Open the page again and tap Retry."

    // A refusal shows up in the error message as "HTTP 401", "HTTP 403" or "HTTP 410".
    private val REFUSED = Regex("""HTTP (401|403|410)\b""")

    /**
     * \b stops a longer number such as "HTTP 4030" from counting as a refusal.
     */
    fun isRefused(msg: String?): Boolean = msg != null && REFUSED.containsMatchIn(msg)

    fun refusedMessage(msg: String?): String {
        // Falls back to 403 when msg is null or holds no matching code.
        val code = msg?.let { REFUSED.find(it)?.groupValues?.get(1) } ?: "403"
        return "HTTP $code — the video server refused the download (its link expired or is " +
            "locked to the page's player). Play the video on the page for a few seconds, then " +
            "tap Retry."
    }

    /** True for a COMPLETED item that has no bytes at all. */
    fun isEmptyCompleted(d: DlItem): Boolean =
        d.status == DlStatus.COMPLETED && d.downloadedBytes <= 0L && d.totalBytes <= 0L

    /**
     * Throws IllegalStateException with EMPTY_MSG; a null item passes without error.
     */
    fun requireNonEmpty(d: DlItem?) {
        if (d != null && d.status == DlStatus.COMPLETED
            && d.downloadedBytes <= 0L && d.totalBytes <= 0L
        ) error(EMPTY_MSG)
    }

    /** A failure message for the list: a refused link explains what to do, others get a fix hint. */
    fun friendlyError(msg: String): String =
        if (isRefused(msg)) refusedMessage(msg) else DirectTransfer.explain(msg)
}
