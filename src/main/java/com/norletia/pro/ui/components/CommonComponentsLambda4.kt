/*
 * Renders the filled close icon through the glass Icon wrapper with no content description, tinted
 * with the theme's on-card color.
 */
package com.norletia.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

internal object CommonComponentsLambda4 {
  @Composable
  operator fun invoke() {
    Icon(Icons.Filled.Close, contentDescription = null, tint = NorletiaColors.onCard)
  }
}
