/*
 * Renders one lazy-list item: a horizontally scrollable row of four label chips followed by a
 * More/Less toggle chip. Every label chip calls vm.openNewsPrefs(true), so no chip filters by its
 * own label; they all lead to the same preferences screen. The toggle both reads and flips the
 * caller-owned newsMoreDelegate, so whatever else observes that state expands or collapses along
 * with the label change. The whole row fades with featAlphaDelegate. The class keeps no state of
 * its own.
 */
package com.norletia.pro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openNewsPrefs

/**
 * Compact filter row. Every chip opens the grouped News preferences;
 * "More ›" / "Less ‹" toggles the expanded state.
 */
internal class NewsFilterRow(
    private val featAlphaDelegate: State<Float>,
    private val newsMoreDelegate: MutableState<Boolean>,
    private val onBackdrop: Color,
    private val vm: BrowserViewModel,
) {
    @Composable
    @Suppress("unused")
    operator fun invoke(itemScope: LazyItemScope) {
        // Filter row. Tapping any filter chip opens the grouped News
        // preferences (Language/Region/Country/Categories) directly.
        // "More" toggles the expanded state.
        Row(
            modifier = Modifier
                .graphicsLayer {
                    // Reading the state inside the graphicsLayer block defers the read to the
                    // layer phase, so alpha animations redraw the row without recomposing it.
                    alpha = featAlphaDelegate.value
                }
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters on each chip. clip and background come before clickable, so
            // the ripple stays inside the pill (50 percent corners), and the inner padding comes
            // after clickable, so the padded area is tappable. The toggle chip uses the same shape
            // with a stronger background (.26 versus .16) and bold text, and carries the news_more
            // test tag.
            listOf(
                "\uD83C\uDF10 Language",
                "\uD83D\uDCCD Region",
                "\uD83C\uDFF3\uFE0F Country",
                "\uD83D\uDDC2\uFE0F Category",
            ).forEach { lab ->
                Text(
                    lab,
                    color = onBackdrop,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = .16f))
                        .clickable { vm.openNewsPrefs(true) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
            // More / Less — toggle the expanded state.
            Text(
                if (newsMoreDelegate.value) "Less \u2039" else "More \u203A",
                color = onBackdrop,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = .26f))
                    .clickable { newsMoreDelegate.value = !newsMoreDelegate.value }
                    .padding(horizontal = 12.dp, vertical = 5.dp)
                    .testTag("news_more"),
            )
        }
    }
}
