/*
 * Renders a play-arrow icon, a 4 dp gap and the text "Play" as the content of a button row.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.glass.Icon

@Composable
internal fun PlayButtonLabel(
  rowScope: RowScope,
) {
  // No tint or content description is passed; the text that follows is what names the button.
  Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
  Spacer(Modifier.width(4.dp))
  // No colour is set, so Material3 Text takes the surrounding content colour where this label is
  // placed.
  Text("Play")
}
