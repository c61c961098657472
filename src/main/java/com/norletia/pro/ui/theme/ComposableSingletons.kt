/*
 * Holds one composable lambda that displays the text Done inside a row.
 */
package com.norletia.pro.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  /**
   * As an object val, it is built once and every caller shares this instance.
   */
  val lambda1: @Composable (RowScope.() -> Unit) = { Text(text = "Done") }
}
