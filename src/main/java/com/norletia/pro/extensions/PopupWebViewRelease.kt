/*
 * Releases the extension's "popup" WebView from ExtRuntime, then destroys the view and ignores any
 * exception destroy throws.
 */
package com.norletia.pro.extensions

import android.webkit.WebView

import com.norletia.pro.extensions.store.ExtRuntime

internal class PopupWebViewRelease(private val id: String) : (WebView) -> Unit {
    override fun invoke(wv: WebView) {
        val id = this@PopupWebViewRelease.id
        ExtRuntime.releaseExtWebView(id, "popup")
        runCatching { wv.destroy() }
    }
}
