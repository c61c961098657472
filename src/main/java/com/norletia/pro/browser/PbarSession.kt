package com.norletia.pro.browser

/**
 * Per-session close flag for the bar. Kept in memory only, so each launch starts open.
 */
object PbarSession {
    /**
     * JvmStatic gives Java callers a static getter and setter. Volatile makes a write visible
     * across threads.
     */
    @JvmStatic
    @Volatile
    var closed = false
}
