/*
 * Tracks one Tor tab's page load so label() can report it. Callers feed it begin, started, failed
 * and finished as navigation proceeds. Once an error is recorded, only begin, or a start of a URL
 * other than both the current and the failed one, clears it.
 */
package com.norletia.pro.tor

class TorPageState {
    var url: String? = null
        private set
    var error: String? = null
        private set
    private var errorUrl: String? = null

    var finished: Boolean = false
        private set

    /** True once the page finished with no failure. */
    val routed: Boolean get() = finished && error == null

    fun begin(u: String?) { url = u; error = null; errorUrl = null; finished = false }
    fun started(u: String?) {
        // A start of the failed URL itself keeps the recorded error.
        if (u != null && u == errorUrl) return
        if (u != url) { error = null; errorUrl = null }
        url = u; finished = false
    }
    fun failed(u: String?, desc: String?) { error = desc ?: "error"; errorUrl = u; finished = false }
    /**
     * This is ignored while any error is recorded, so a page that failed and then finished still
     * reads as not loaded.
     */
    fun finished(u: String?) { if (u == errorUrl || error != null) return; url = u; finished = true }

    fun label(): String = when {
        error != null -> "Not loaded — ${error}"
        routed -> "Routed through Tor"
        else -> "Loading through Tor…"
    }
}
