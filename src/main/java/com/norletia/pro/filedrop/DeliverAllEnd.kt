package com.norletia.pro.filedrop

import android.webkit.WebView
import com.norletia.pro.browser.PageAssist

/** Finish the drop at the given point; reports the page's unquoted status, or "none". */
fun deliverAllEnd(wv: WebView, cssX: Float, cssY: Float, done: (String) -> Unit) {
    // The result arrives as a JSON string, so its quotes are trimmed. Null becomes "none".
    wv.evaluateJavascript(PageAssist.dropEndJs(cssX, cssY)) { raw ->
        done(raw?.trim('"') ?: "none")
    }
}
