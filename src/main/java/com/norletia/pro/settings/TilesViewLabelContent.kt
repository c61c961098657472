/*
 * Renders the view menu label from the shared flag, offering the list view while tiles are on and
 * the big-thumbnail tiles otherwise.
 */
package com.norletia.pro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun TilesViewLabelContent(tilesViewState: MutableState<Boolean>) {
    val tilesView by tilesViewState
    Text(if (tilesView) "View: List" else "View: Tiles (big thumbnails)")
}
