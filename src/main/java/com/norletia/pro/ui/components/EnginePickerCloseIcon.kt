/*
 * Draws the engine picker's close glyph with no description, tinted with the on-card theme color.
 */
package com.norletia.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

internal object EnginePickerCloseIcon {
  @Composable
  operator fun invoke() {
    // The tint comes from the theme, not from a literal color.
    Icon(Icons.Filled.Close, contentDescription = null, tint = NorletiaColors.onCard)
  }
}
