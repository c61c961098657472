/*
 * Posts to the manager's main handler so the tab's WebView loads the SafeGuard's block HTML for an
 * intercepted url. Any failure is ignored.
 */
package com.norletia.pro.browser

import com.norletia.pro.privacy.SafeGuard

internal class InterceptInnerAction(
    private val manager: TabWebViewManager,
    private val client: TabWebViewManager.TabClient,
    private val url: String,
    private val guard: SafeGuard
) : () -> Unit {

    override fun invoke() {
        manager.main.post {
            runCatching {
                // Replace the page with the guard's block screen for this url.
                client.entry.webView.loadDataWithBaseURL(
                    url, guard.blockedHtml(url), "text/html", "utf-8", null
                )
            }
        }
    }
}
