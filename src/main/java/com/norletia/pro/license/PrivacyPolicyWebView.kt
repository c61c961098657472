/*
 * Builds a WebView with JavaScript off and file access on, which loads the bundled privacy.html
 * from the app's assets.
 */
package com.norletia.pro.license

import android.content.Context
import android.webkit.WebView

internal object PrivacyPolicyWebView : (Context) -> WebView {
    override fun invoke(c: Context): WebView =
        WebView(c).apply {
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            loadUrl("file:///android_asset/privacy.html")
        }
}
