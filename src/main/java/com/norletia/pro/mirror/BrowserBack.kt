package com.norletia.pro.mirror

import android.webkit.WebView

/** Goes back in the browser history when possible. */
internal class BrowserBack(private val wv: WebView) : () -> Unit { override fun invoke() { if (wv.canGoBack()) wv.goBack() } }
