package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.norletia.pro.ui.theme.NorletiaColors

internal object MoreSourcesButtonLabel {
  // Content of a TextButton; the row scope is not used.
  @Composable
  operator fun invoke(textButtonScope: RowScope) {
    Text(text = "More sources \u25be", color = NorletiaColors.teal, fontWeight = FontWeight.Bold)
  }
}
