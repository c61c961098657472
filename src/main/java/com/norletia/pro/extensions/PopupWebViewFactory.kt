package com.norletia.pro.extensions

import android.content.Context
import android.webkit.WebView

import com.norletia.pro.extensions.store.ExtRuntime

internal class PopupWebViewFactory(private val id: String, private val path: String) : (Context) -> WebView {
    override fun invoke(c: Context): WebView {
        val id = this@PopupWebViewFactory.id
        val path = this@PopupWebViewFactory.path
        val wv = WebView(c)
        // Set up before loadUrl so the first page load already has the extension configuration.
        ExtRuntime.setupExtWebView(wv, id, "popup")
        // Leading slashes are trimmed so the id joins the path with one slash: "/a.html" gives
        // ".../$id/a.html".
        wv.loadUrl("https://nxt-ext.invalid/$id/${path.trimStart('/')}")
        return wv
    }
}
