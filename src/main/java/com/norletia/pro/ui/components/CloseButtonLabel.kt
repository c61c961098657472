package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CloseButtonLabel {
  // Content of a TextButton; the row scope is not used.
  @Composable
  operator fun invoke(textButtonScope: RowScope) {
    // A literal English string, not a string resource, so it is not localized.
    Text(text = "Close")
  }
}
