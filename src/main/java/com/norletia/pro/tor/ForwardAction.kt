/*
 * Action that moves a WebView forward when it can, resetting that view's Tor page state first.
 */
package com.norletia.pro.tor

import android.webkit.WebView

internal class ForwardAction(private val w: WebView?, private val activity: TorBrowserActivity) : () -> Unit {
    override fun invoke() {
        // begin(null) clears the recorded URL and error before the next page starts.
        w?.takeIf { it.canGoForward() }?.let { wv -> (activity.states[wv])?.begin(null); wv.goForward() }
    }
}
