package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UseButtonLabel {
  // Content of a TextButton; the row scope is not used.
  @Composable
  operator fun invoke(textButtonScope: RowScope) {
    // Default Text styling, unlike the bold teal "More sources" button label.
    Text(text = "Use")
  }
}
