package com.norletia.pro.mirror

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the page title, shortened, on the window's button. */
internal class BrowserTitleClient(private val win: DexActivity.Win) : WebChromeClient() {
    /**
     * A null title shows only the globe; longer titles keep their first 12 characters.
     */
    override fun onReceivedTitle(view: WebView, t: String?) { win.btn.text = "🌐 " + (t ?: "").take(12) }
}
