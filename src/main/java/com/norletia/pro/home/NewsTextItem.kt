/*
 * Renders the news-status line in a lazy list. It picks the text from the UI state and applies a
 * graphics layer built from featAlpha. The layer object is remembered per featAlpha state object,
 * so recompositions reuse it instead of building a new one.
 */
package com.norletia.pro.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState

internal class NewsTextItem(
    private val state: BrowserUiState,
    private val featAlpha: State<Float>,
    private val onBackdropMuted: Color,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Loading takes priority over an error: when endlessNewsLoading is true and newsError is
        // also set, the text is still "Loading news…".
        val s = when {
            state.endlessNewsLoading -> "Loading news…"
            state.newsError != null -> state.newsError
            else -> "Information unavailable."
        }
        val function = remember(featAlpha) { FeatAlphaGraphicsLayer(featAlpha) }
        Text(s, color = onBackdropMuted, fontSize = 12.sp, modifier = Modifier.graphicsLayer(function).padding(vertical = 12.dp))
    }
}
