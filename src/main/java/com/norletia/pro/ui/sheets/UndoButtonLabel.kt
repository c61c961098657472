/*
 * Renders "Undo" in the same fixed ARGB colour literal as the Reset label; changing one does not
 * change the other.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun UndoButtonLabel(
  rowScope: RowScope,
) {
  Text("Undo", color = Color(0xFFB3D4FF))
}
