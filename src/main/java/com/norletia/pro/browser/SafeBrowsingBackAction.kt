/*
 * Sends the WebView back to safety with reporting on; a null response or a thrown error is
 * ignored.
 */
package com.norletia.pro.browser

import android.webkit.SafeBrowsingResponse

class SafeBrowsingBackAction(
    private val response: SafeBrowsingResponse?
) : () -> Unit {

    override fun invoke() {
        runCatching { response?.backToSafety(true) }
    }
}
