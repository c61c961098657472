package com.norletia.pro.browser

/**
 * Injects the sniff script, starts it, and returns the page's current url.
 */
internal suspend fun sniffPageUrl(entry: TabWebViewManager.Entry, js: String): String? {
    // Start is guarded, so a script lacking __avSniffStart just injects.
    runCatching { entry.webView.evaluateJavascript(js + "window.__avSniffStart&&window.__avSniffStart();", null) }
    return runCatching { entry.webView.url }.getOrNull()
}
