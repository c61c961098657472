/*
 * Draws the filled search icon with no content description, leaving size and tint to the glass
 * Icon's defaults.
 */
package com.norletia.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

import com.norletia.pro.ui.glass.Icon

internal object PlainSearchIcon {
  @Composable
  operator fun invoke() {
    Icon(Icons.Filled.Search, contentDescription = null)
  }
}
