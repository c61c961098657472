/*
 * Pure checks for a tab whose WebView shows no real page: whether to load the tab's URL, and
 * whether an automatic reload may run.
 */
package com.norletia.pro.browser

object BlankRecovery {
    /**
     * A reload is allowed when none has happened yet or the last one was over 60,000 ms ago;
     * exactly 60,000 ms still blocks it.
     */
    fun shouldAutoReload(lastReloadAt: Long?, now: Long): Boolean =
        lastReloadAt == null || now - lastReloadAt > 60_000L

    fun needsLoad(webViewUrl: String?, tabUrl: String): Boolean =
        tabUrl.startsWith("http") &&
            (webViewUrl == null || webViewUrl.isBlank() ||
                webViewUrl.startsWith("about:") || webViewUrl.startsWith("data:"))
}
