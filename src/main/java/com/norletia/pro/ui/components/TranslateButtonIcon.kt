/*
 * Draws a 14 dp translate icon described as "Translate page", with a fixed literal tint.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.ui.glass.Icon

internal object TranslateButtonIcon {
  @Composable
  operator fun invoke() {
    // Unlike the close and search icons, this one carries a description and a hard-coded tint that
    // is not a theme color.
    Icon(Icons.Filled.Translate, contentDescription = "Translate page", modifier = Modifier.size(14.dp), tint = Color(4286226112L))
  }
}
