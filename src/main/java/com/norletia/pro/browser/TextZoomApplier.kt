/*
 * Sets a WebView's text zoom to the percentage fixed at construction.
 */
package com.norletia.pro.browser

import android.webkit.WebView

internal class TextZoomApplier(
    private val zoom: Int,
) : (WebView) -> Unit {
    override fun invoke(wv: WebView) {
        wv.settings.textZoom = zoom
    }
}
