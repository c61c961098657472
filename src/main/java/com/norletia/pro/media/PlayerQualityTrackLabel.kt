package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.media3.common.Tracks

// Button label for a track, checked when it is the selected override.
internal class PlayerQualityTrackLabel(
    private val hasOverride: Boolean,
    private val group: Tracks.Group,
    private val index: Int,
    private val label: String,
) { @Composable operator fun RowScope.invoke() { Text((if (hasOverride && group.isTrackSelected(index)) "✓ " else "") + label) } }
