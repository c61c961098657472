/*
 * Flips the tiles view flag, stores the new value through DlThumbs.setTiles, and then closes the
 * overflow menu.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.norletia.pro.downloads.DlThumbs

internal fun toggleTilesViewAction(
    ctx: Context,
    tilesViewState: MutableState<Boolean>,
    overflowState: MutableState<Boolean>,
) {
    var tilesView by tilesViewState
    var overflow by overflowState
    // The flip must come before the DlThumbs call below, so the stored value is the new mode
    // rather than the previous one.
    tilesView = !tilesView
    // Persist the newly chosen view mode
    DlThumbs.setTiles(ctx, tilesView)
    overflow = false
}
