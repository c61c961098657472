/*
 * Renders a bold white "Done" label as the content of a button row.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun DoneButtonLabel(
  rowScope: RowScope,
) {
  // Colour is a fixed white and weight bold, set here directly rather than taken from the Ink
  // colour used by sibling labels.
  Text("Done", color = Color.White, fontWeight = FontWeight.Bold)
}
