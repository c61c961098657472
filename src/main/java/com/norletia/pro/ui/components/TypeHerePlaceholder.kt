package com.norletia.pro.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object TypeHerePlaceholder {
  @Composable
  operator fun invoke() {
    // Shares its literal color with LanguageFilterPlaceholder, so changing only one makes the two
    // texts differ.
    Text(text = "type here", color = Color(4289771716L), fontSize = 14.sp, fontWeight = FontWeight.Light)
  }
}
