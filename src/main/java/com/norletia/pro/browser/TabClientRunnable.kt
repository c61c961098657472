/*
 * Wraps a client, index, manager, view and value so client.runDeferred can run later, on the
 * thread the Runnable is posted to.
 */
package com.norletia.pro.browser

import android.webkit.WebView

internal class TabClientRunnable(
    private val client: TabWebViewManager.TabClient,
    private val index: Int,
    private val manager: TabWebViewManager,
    private val view: WebView,
    private val value: String
) : Runnable {

    override fun run() {
        client.runDeferred(index, manager, view, value)
    }
}
