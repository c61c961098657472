/*
 * On dispose, clears the WebView's render effect, then stops the renderer and HoloSensors.
 */
package com.norletia.pro.holo

import android.os.Build
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

private class WebViewDisposable(
    private val webView: WebView?,
    private val renderer: HoloRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // setRenderEffect exists only from API 31, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 31) {
            try { webView?.setRenderEffect(null) } catch (_: Throwable) { }
        }
        renderer.stop()
        HoloSensors.stop()
    }
}
