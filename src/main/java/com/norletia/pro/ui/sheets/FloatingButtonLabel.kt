/*
 * Renders a picture-in-picture icon followed by the text "Floating", both in the Ink colour, as
 * the content of a button row.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.glass.Icon

@Composable
internal fun FloatingButtonLabel(
  rowScope: RowScope,
) {
  // No content description is passed, so the adjacent "Floating" text is what names the button.
  Icon(
    imageVector = Icons.Default.PictureInPicture,
    contentDescription = null,
    tint = Ink,
  )
  // The 4 dp spacer keeps icon and text apart; without it they would sit flush against each other.
  Spacer(Modifier.width(4.dp))
  Text("Floating", color = Ink)
}
