package com.norletia.pro.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors

internal object CommonComponentsLambda11 {
  @Composable
  operator fun invoke() {
    // Draws the same close icon as CommonComponentsLambda4 and EnginePickerCloseIcon, so change all three together.
    Icon(Icons.Filled.Close, contentDescription = null, tint = NorletiaColors.onCard)
  }
}
