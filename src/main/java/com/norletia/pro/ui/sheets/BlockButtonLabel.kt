/*
 * Renders the label "Block" as a single text in the Ink colour, for a button row.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BlockButtonLabel(
  rowScope: RowScope,
) {
  Text("Block", color = Ink)
}
