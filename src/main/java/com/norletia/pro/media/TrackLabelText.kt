/*
 * Shows a track's label as Compose text, with a check mark in front when track i of the group is
 * selected.
 */
package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.media3.common.Tracks

private class TrackLabelText(val g: Tracks.Group, val i: Int, val label: String) {
    @Composable
    operator fun invoke(rowScope: RowScope){
        Text(text = (if (g.isTrackSelected(i)) "✓ " else "") + label)
    }
}
