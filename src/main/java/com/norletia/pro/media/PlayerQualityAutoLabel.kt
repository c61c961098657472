package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for the adaptive option, checked when it is active.
internal class PlayerQualityAutoLabel(
    private val forced: Boolean,
    private val hasOverride: Boolean,
) { @Composable operator fun RowScope.invoke() { Text((if (!forced && !hasOverride) "✓ " else "") + "Auto (adaptive)") } }
