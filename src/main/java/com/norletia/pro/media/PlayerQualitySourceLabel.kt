package com.norletia.pro.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for a source, checked when it is the one playing.
internal class PlayerQualitySourceLabel(
    private val src: PlayerQuality.Source,
    private val playingUrl: String,
) { @Composable operator fun RowScope.invoke() { Text((if (src.url == playingUrl) "✓ " else "") + src.label) } }
