/*
 * A no-op handler that discards a label and its rect.
 */
package com.norletia.pro.ui.menu

import androidx.compose.ui.geometry.Rect

private object GlassMenuGridIgnoreBounds : (String, Rect) -> Unit {
    override fun invoke(p1: String, p2: Rect) {
        // Ignore
    }
}
