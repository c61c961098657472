package com.norletia.pro.browser

import android.webkit.CookieManager
import android.webkit.WebView
import com.norletia.pro.tor.Tor

/**
 * Cookie-related settings for a WebView. Always accept cookies, and
 * third-party cookies unless Tor hardening applies to the WebView.
 */
object CookieCompat {
    fun accept(wv: WebView) {
        runCatching { CookieManager.getInstance().setAcceptCookie(true) }
        // The third-party setting is per WebView; setAcceptCookie applies through the shared
        // CookieManager.
        runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(wv, !Tor.isHardened(wv)) }
    }
}
