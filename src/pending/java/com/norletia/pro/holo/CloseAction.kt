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
