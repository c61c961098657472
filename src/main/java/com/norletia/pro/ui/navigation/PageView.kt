package com.norletia.pro.ui.navigation

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.norletia.pro.browser.BgWebView
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.ui.components.pageRotate3d

/**
 * The page's host: every live tab's WebView in one frame, each parked (invisible, never touched)
 * but the active tab's while no home or results screen covers it. It follows the set of WebViews
 * ([BrowserUiState.webViewGeneration]) and tilts with 3D Rotate ([pageRotate3d]).
 */
@Composable
internal fun PageView(vm: BrowserViewModel, s: BrowserUiState, modifier: Modifier = Modifier) {
    val shown = if (s.showHome || s.showNorletiaResults) null else s.activeTabId
    val generation = s.webViewGeneration
    AndroidView({ FrameLayout(it) }, modifier.pageRotate3d().testTag("page_view")) { host ->
        val engine = vm.webViews
        for (id in engine.liveTabIds()) {
            val wv = engine.peek(id) as? BgWebView ?: continue
            if (wv.parent !== host) { (wv.parent as? ViewGroup)?.removeView(wv); host.addView(wv) }
            wv.parked = id != shown
            if (!wv.parked) wv.bringToFront()
        }
        host.tag = generation
    }
}
