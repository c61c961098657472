package com.norletia.pro.tor

import android.content.Context
import android.webkit.WebViewDatabase

// Clears HTTP auth credentials saved by WebView.
internal object WebViewDatabaseCompat {
    fun clear(c: Context) {
        try { WebViewDatabase.getInstance(c).clearHttpAuthUsernamePassword() } catch (_: Throwable) {}
    }
}
