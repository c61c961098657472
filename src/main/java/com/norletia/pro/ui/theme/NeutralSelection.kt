/*
 * Defines a gray text-selection style with an opaque gray handle and a highlight of the same gray
 * at alpha 0x2E (about 18%).
 */
package com.norletia.pro.ui.theme

import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.ui.graphics.Color

object NeutralSelection {
    val HANDLE: Color = Color(0xFF5F6B7A)

    val BACKGROUND: Color = Color(0x2E5F6B7A)

    val colors: TextSelectionColors = TextSelectionColors(
        handleColor = HANDLE,
        backgroundColor = BACKGROUND
    )
}
