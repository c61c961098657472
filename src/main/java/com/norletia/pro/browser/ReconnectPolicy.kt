package com.norletia.pro.browser

/**
 * PURE: whether a failed page should be retried once the connection returns —
 * only for a network error, and only while the page is still shown.
 */
object ReconnectPolicy {
    /**
     * A null kind, or any kind other than "network", never retries, even while the page is still
     * shown.
     */
    fun shouldRetry(errorKind: String?, offPage: Boolean): Boolean =
        !offPage && errorKind == "network"
}
