/*
 * Polls a WebView for the page's background colors and reports them to Frost. It samples two
 * points, bottom-centre 8px above the edge and the centre, and reports the two colors joined as
 * "bottom|centre". It reposts itself every three seconds.
 */
package com.norletia.pro.browser

import android.webkit.WebView
import com.norletia.pro.ui.theme.Frost

class BackdropProbe(
    private val view: WebView
) : Runnable {

    override fun run() {
        // Returning before the repost stops the polling for good once the view is detached.
        if (!view.isAttachedToWindow) return
        // A hidden view skips the sampling but still reschedules. For each point, the script walks
        // up from the hit element to the first non-transparent background, falling back to the
        // root background or white.
        if (view.isShown) runCatching {
            view.evaluateJavascript(
                "(function(){try{function bg(x,y){var e=document.elementFromPoint(x,y);while(e){var c=getComputedStyle(e).backgroundColor;if(c&&c.indexOf('rgba(0, 0, 0, 0)')<0&&c!='transparent')return c;e=e.parentElement;}return getComputedStyle(document.documentElement).backgroundColor||'rgb(255,255,255)';}var w=innerWidth,h=innerHeight;return bg(w/2,h-8)+'|'+bg(w/2,h/2);}catch(e){return '';}})()"
            ) { raw ->
                // evaluateJavascript returns a JSON-encoded string; decode it
                // to the plain CSS colors before reporting.
                runCatching { Frost.reportBackdrop(TabWebViewManager.decodeJsString(raw)) }
            }
        }
        view.postDelayed(this, 3000)
    }
}
