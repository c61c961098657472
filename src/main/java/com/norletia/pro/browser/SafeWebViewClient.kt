package com.norletia.pro.browser

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A WebViewClient that survives a crashed WebView renderer process (`onRenderProcessGone`).
 *
 * Extend this instead of `WebViewClient`. It tells Android the renderer death was
 * handled, detaches the dead WebView from its parent, runs [onGone] so the owner can
 * re-create the view, and destroys the dead WebView.
 */
open class SafeWebViewClient(
    private val onGone: ((WebView?) -> Unit)? = null,
) : WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The dead view is detached before onGone runs, so the parent no longer holds it when a
        // replacement is added.
        try { (view?.parent as? ViewGroup)?.removeView(view) } catch (_: Throwable) {}
        // onGone receives a view that is destroyed right after it returns, so it must not keep
        // using it.
        try { onGone?.invoke(view) } catch (_: Throwable) {}
        if (view != null) {
            try { view.destroy() } catch (_: Throwable) {}
        }
        // Returning false would let the system kill the app process.
        return true   // handled, so the app process is not killed
    }
}
