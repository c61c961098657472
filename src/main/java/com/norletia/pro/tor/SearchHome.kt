/*
 * Action that loads the DuckDuckGo search page into the given WebView, if there is one.
 */
package com.norletia.pro.tor

import android.webkit.WebView

internal class SearchHome(private val w: WebView?, private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        w?.let { activity.load(it, "https://duckduckgo.com/?kp=-2") }
    }
}
