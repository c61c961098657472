/*
 * Renders the "Trending News" heading as one lazy-list item that fades with featAlphaDelegate. A
 * long press anywhere on the row calls vm.refreshNewsByLanguage, and a plain tap does nothing. On
 * the right it shows a label built by HomeRefresh.updatedLabel from state.newsAt and the device's
 * 12/24-hour clock setting. When that label is empty, it is left out.
 */
package com.norletia.pro.home

import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.refreshNewsByLanguage

/**
 * Trending News heading + "Updated …" label. Long-press refreshes the news.
 */
internal class TrendingNewsHeader(
    private val featAlphaDelegate: State<Float>,
    private val vm: BrowserViewModel,
    private val onBackdrop: Color,
    private val state: BrowserUiState,
    private val onBackdropMuted: Color,
) {
    /**
     * The opt-in covers combinedClickable. Its empty onClick is still required, and it lets a
     * short tap consume the press without any action.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    @Suppress("unused")
    operator fun invoke(itemScope: LazyItemScope) {
        // Trending News heading with the "Updated …" label.
        // Long-press refreshes the news.
        Row(
            modifier = Modifier
                .graphicsLayer {
                    // Alpha is applied in the draw layer, so changes in featAlphaDelegate redraw
                    // this row without recomposing its contents.
                    alpha = featAlphaDelegate.value
                }
                .fillMaxWidth()
                .padding(top = 14.dp, bottom = 8.dp)
                .combinedClickable(
                    onLongClick = vm::refreshNewsByLanguage,
                    onClick = { },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the heading all leftover width, which pushes the updated label to
            // the right edge. Without the label, the heading fills the row.
            Text(
                text = "Trending News",
                modifier = Modifier.weight(1f),
                color = onBackdrop,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // is24HourFormat reads the user's system clock preference from the current Context, so
            // the label follows that setting. The formatting itself is done by updatedLabel.
            val updated = com.norletia.pro.home.HomeRefresh.updatedLabel(
                at = state.newsAt,
                is24h = DateFormat
                    .is24HourFormat(LocalContext.current),
            )
            // An empty result emits no Text at all, so the news_updated test tag is absent rather
            // than attached to a blank node.
            if (updated.isNotEmpty()) Text(
                updated,
                color = onBackdropMuted,
                fontSize = 10.sp,
                modifier = Modifier
                    .testTag("news_updated")
            )
        }
    }
}
