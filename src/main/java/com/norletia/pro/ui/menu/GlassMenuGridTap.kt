/*
 * Reports a tap with the label and its stored bounds.
 */
package com.norletia.pro.ui.menu

import androidx.compose.ui.geometry.Rect

private class GlassMenuGridTap(
    val onTapIcon: (String, Rect) -> Unit,
    val label: String,
    val bounds: HashMap<String, Rect>
) : () -> Unit {
    override fun invoke() {
        // Missing entries fall back to Rect.Zero.
        val rect = bounds[label] ?: Rect.Zero
        onTapIcon(label, rect)
    }
}
