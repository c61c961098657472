package com.norletia.pro.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object LanguageFilterPlaceholder {
  @Composable
  operator fun invoke() {
    // Same literal color as TypeHerePlaceholder, but at 12 sp instead of 14.
    Text(text = "Filter language / country", color = Color(4289771716L), fontSize = 12.sp)
  }
}
