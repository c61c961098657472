/*
 * Tap handler that clears focus and then runs the dismiss callback, ignoring where the tap landed.
 */
package com.norletia.pro.ui.components

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

internal class SuggestionOverlayDismiss(
    private val focusManager: FocusManager,
    private val onDismiss: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        onDismiss()
    }
}
