/*
 * Builds the one item of the home feed: a column with a top spacer, an animated lift spacer, a
 * featured card, then each home section in the order the current layout gives. The section bodies
 * are set up first as composable lambdas, and the loop picks one per key and wraps it in
 * HomeSection with an optional card and a per-section Rotate3DMod. Until revealed is true only the
 * search section shows. When it turns true, the lift spacer shrinks, the featured card fades out
 * and the other sections expand in, all over 450 ms.
 */
package com.norletia.pro.home

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.license.HomeBanner
import com.norletia.pro.ui.components.Rotate3DMod
import com.norletia.pro.ui.theme.ThemeBackdrops
import com.norletia.pro.ui.theme.TrendingPalette
import com.norletia.pro.voice.SpeechToText

/**
 * Per-item lambda for the home feed [androidx.compose.foundation.lazy.LazyColumn].
 */
internal class HomeScreenItemContent(
    private val state: BrowserUiState,
    private val revealed: Boolean,
    private val palette: TrendingPalette,
    private val onBackdrop: Color,
    private val onBackdropMuted: Color,
    private val backdrop: ThemeBackdrops.Backdrop?,
    private val vm: BrowserViewModel,
    private val engine: SearchEngine,
    private val speech: SpeechToText?,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val listening: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // L is read once and supplies the top space, twoCol, section order, gap size and
            // whether cards are used.
            val L = HomeLayouts.current
            Spacer(Modifier.height(L.topSpaceDp.dp))
            val secHeaderFull: @Composable ColumnScope.() -> Unit = { SecHeaderFullContent(palette) }
            // In two-column layouts the header goes inside a Row in a weight(1f) column; otherwise
            // it sits directly in the outer column.
            val secHeader: @Composable ColumnScope.() -> Unit = {
                if (L.twoCol) Row {
                    Column(Modifier.weight(1f)) { SecHeaderContent(L, secHeaderFull, palette) }
                } else SecHeaderContent(L, secHeaderFull, palette)
            }
            val secClock: @Composable ColumnScope.() -> Unit = { ClockContent(onBackdrop, onBackdropMuted, backdrop, state, vm) }
            // A new SecSearchContent is built on each recomposition and invoked with the current
            // ColumnScope as receiver.
            val secSearch: @Composable ColumnScope.() -> Unit = { with(SecSearchContent(state, vm, engine, speech, micPermission, listening)) { invoke() } }
            val secBanner: @Composable ColumnScope.() -> Unit = {
                if (state.ownerBannerEnabled) {
                    // The banner passes the clicked URL, and vm opens it in a new tab.
                    BannerHost(banner = HomeBanner.banner, onClick = { vm.openUrlInNewTab(it) })
                }
            }
            // (title, url) pairs, recomputed only when the history list changes.
            val sc = remember(state.history) { state.history.map { it.title to it.url } }
            // QuickSectionContent returns a ColumnScope function, which is applied here to this
            // scope.
            val secQuick: @Composable ColumnScope.() -> Unit = {
                QuickSectionContent(
                    sc,
                    onBackdrop,
                    vm,
                )(this)
            }
            // HomeScreenSecTools and HomeScreenSecShortcuts are built anew each time their lambda
            // runs.
            val secTools: @Composable ColumnScope.() -> Unit = { with(HomeScreenSecTools(onBackdrop)) { Content() } }
            val secShortcuts: @Composable ColumnScope.() -> Unit = { with(HomeScreenSecShortcuts(state, onBackdrop, vm)) { Content() } }
            // The highlights carousel, then the quick-actions row, which has no slot of its own.
            val secHighlights: @Composable ColumnScope.() -> Unit = { SecHighlights(state, vm); secTools() }
            // Lifts the sections down until the feed is revealed.
            val heightDp by animateDpAsState(
                targetValue = if (revealed) 0.dp else 120.dp,
                animationSpec = tween(durationMillis = 450),
                label = "homeLift"
            )
            // The gap animates from 120dp to 0dp once revealed becomes true, and back if it
            // becomes false again.
            Spacer(Modifier.height(heightDp))
            // Featured card, shown only while the feed is not yet revealed.
            androidx.compose.animation.AnimatedVisibility(
                visible = !revealed,
                enter = fadeIn(tween(450)) + expandVertically(),
                exit = fadeOut(tween(450)) + shrinkVertically(),
            ) {
                // trendingHeaderContent(palette) returns a function that is applied to the
                // visibility scope.
                trendingHeaderContent(palette)(this)
            }
            // Sections in layout order after the UI hide list; shortcuts are left out of the feed.
            val ordered = HomeBanner.applyUi(L.order, HomeBanner.uiHide - "BANNER" - "banner")
                .filter { it != HomeLayouts.Sec.SHORTCUTS }
            // Both spellings of the banner key are dropped from the hide set before applyUi.
            // Shortcuts are filtered out, so an order of [HEADER, SHORTCUTS, SEARCH] renders
            // HEADER then SEARCH.
            for (key in ordered) {
                // The when is an expression with no else, so every Sec value needs a branch, and a
                // new Sec value must be added here.
                val sec: @Composable ColumnScope.() -> Unit = when (key) {
                    HomeLayouts.Sec.HEADER -> secHeader
                    HomeLayouts.Sec.CLOCK -> secClock
                    HomeLayouts.Sec.SEARCH -> secSearch
                    HomeLayouts.Sec.BANNER -> secBanner
                    HomeLayouts.Sec.QUICK -> secQuick
                    HomeLayouts.Sec.SHORTCUTS -> secShortcuts
                    HomeLayouts.Sec.HIGHLIGHTS -> secHighlights
                }
                // Gap above each section when the layout sets one.
                if (L.gapDp > 0) Spacer(Modifier.height(L.gapDp.dp))
                // The header never gets a card; the banner only when it is enabled.
                val withCards = L.cards && key != HomeLayouts.Sec.HEADER &&
                    (key != HomeLayouts.Sec.BANNER || state.ownerBannerEnabled)
                // Each section gets its own key, for example "home:SEARCH", and the two-finger
                // setting is chosen by section name.
                val card = Rotate3DMod.of("home:${key.name}",
                    scrollVertical = true,
                    twoFingerOnly = Rotate3DMod.homeTwoFingerOnly(key.name))
                // With revealed false, only SEARCH passes. Identity comparison with the Sec
                // constant is enough here.
                val visible = key === HomeLayouts.Sec.SEARCH || revealed
                androidx.compose.animation.AnimatedVisibility(
                    visible = visible,
                    enter = fadeIn(tween(450)) + expandVertically(),
                    exit = fadeOut(tween(450)) + shrinkVertically(),
                ) {
                    // The gap spacer above stays outside this block, so hidden sections still
                    // leave their gap.
                    HomeSection(withCards, card, sec)
                }
            }
        }
    }
}
