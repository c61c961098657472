/*
 * Renders the "Reset to default (light grey)" label at 13 sp, with colour left to the surrounding
 * content colour.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ResetToDefaultColourLabel(
  rowScope: RowScope,
) {
  Text("Reset to default (light grey)", fontSize = 13.sp)
}
