/*
 * Renders the label "Reset" in a fixed ARGB colour literal, set directly rather than from Ink like
 * some sibling labels.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ResetButtonLabel(
  rowScope: RowScope,
) {
  Text("Reset", color = Color(0xFFB3D4FF))
}
