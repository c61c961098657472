package com.norletia.pro.browser

/**
 * Pure policy for the page→app JS bridge: each check decides whether a bridge
 * call from a tab is accepted.
 */
object BridgeGate {

    /** How long an armed page-text request stays answerable. */
    const val PAGE_TEXT_MS = 15_000L

    /** Minimum gap between two accepted print calls. */
    const val PRINT_GAP_MS = 10_000L

    /** Accepted only from the tab that armed translation or the tab already translated. */
    fun translate(tabId: String, armed: String?, translated: String?): Boolean =
        tabId == armed || tabId == translated

    /** Block-area picker: accepted only while the mode is on and the call comes from the active tab. */
    fun blockArea(mode: Boolean, tabId: String, active: String): Boolean =
        mode && tabId == active

    /** Page text: accepted only within PAGE_TEXT_MS after the request was armed. */
    fun pageText(askedAt: Long, now: Long): Boolean =
        askedAt > 0 && now - askedAt in 0..PAGE_TEXT_MS

    /** Print: requires a user gesture and at most one print call per PRINT_GAP_MS. */
    fun print(gesture: Boolean, lastAt: Long, now: Long): Boolean =
        gesture && (lastAt == 0L || now - lastAt >= PRINT_GAP_MS)
}
