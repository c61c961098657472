package com.norletia.pro.ui.mouse

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds the published layout coordinates of the virtual mouse layer, so raw
 * WINDOW px can be mapped into WebView coordinates through that layer's frame.
 */
internal object MouseLayer {

    /** Last published coordinates of the mouse layer. */
    @Volatile var coords: LayoutCoordinates? = null

    /**
     * Maps WINDOW-local px into WebView coordinates via the published layer
     * frame, or null when no attached frame is published or the mapping fails.
     */
    fun toWebView(winX: Float, winY: Float, wvW: Float, wvH: Float): MouseMapping.Pt? {
        return try {
            // Read the volatile field once, so the attach check and the mapping use the same frame
            // even if another thread republishes it.
            val c = coords ?: return null
            // Detached coordinates have no valid frame.
            if (!c.isAttached) return null
            val p = c.windowToLocal(Offset(winX, winY))
            MouseMapping.layerToWebView(
                p.x, p.y, c.size.width.toFloat(), c.size.height.toFloat(), wvW, wvH)
        } catch (e: Throwable) {
            null
        }
    }
}
