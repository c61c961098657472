/*
 * Moves the given WebView forward one history entry, only when it can.
 */
package com.norletia.pro.mirror

import android.webkit.WebView

internal class BrowserForward(private val wv: WebView) : () -> Unit { override fun invoke() { if (wv.canGoForward()) wv.goForward() } }
