/*
 * Clears the manager's fullscreen tab when it is this client's tab. It then calls
 * onCustomViewHidden only if that tab still maps to the same entry.
 */
package com.norletia.pro.browser

import android.webkit.WebChromeClient

internal class CustomViewHiddenAction(
    private val manager: TabWebViewManager,
    private val client: TabWebViewManager.TabChromeClient,
    private val callback: WebChromeClient.CustomViewCallback?
) : () -> Unit {

    override fun invoke() {
        if (manager.fullscreenTabId == client.tabId) manager.fullscreenTabId = null
        // The identity check skips the callback when the tab id now maps to another entry or to
        // none.
        if (manager.entries[client.tabId] === client.entry) {
            runCatching {
                val cb = callback
                if (cb != null) cb.onCustomViewHidden()
            }
        }
    }
}
