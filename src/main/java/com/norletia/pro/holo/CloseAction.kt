package com.norletia.pro.holo

import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Bundles everything closeHoloViewer needs, so closing can be passed as a plain callback.
 */
private class CloseAction(
    private val view: View,
    private val scene: HoloScene,
    private val closing: MutableState<Boolean>,
    private val failed: MutableState<String?>,
    private val webView: WebView,
) : () -> Unit {
    override fun invoke() { closeHoloViewer(view, scene, closing, failed, webView) }
}

/**
 * The viewer's close step with its state held in boxes: ignored after the first call, a haptic
 * tick, then the scene plays its closing animation. After a GL failure there is no animation to
 * wait for, so the request is cleared at once and the page shows its own overlay again.
 */
internal fun closeHoloViewer(
    view: View,
    scene: HoloScene,
    closing: MutableState<Boolean>,
    failed: MutableState<String?>,
    webView: WebView,
) {
    if (closing.value) return
    closing.value = true
    try { view.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK) } catch (_: Throwable) {}
    scene.open = false
    if (failed.value != null) {
        HoloViewer.request = null
        try { webView.evaluateJavascript("window.__avHoloHide&&window.__avHoloHide(0)", null) } catch (_: Throwable) {}
    }
}
