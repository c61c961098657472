package com.norletia.pro.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.theme.ThemeBackdrops

/**
 * The news part at the end of Home: filter chips, the Trending News heading, the endless news row
 * (or its loading / error line) and the backdrop credit.
 */
@Composable
internal fun LazyItemScope.NewsFooter(
    backdrop: ThemeBackdrops.Backdrop?,
    muted: Color,
    expanded: MutableState<Boolean>,
    state: BrowserUiState,
    onPrimary: Color,
    vm: BrowserViewModel,
) {
    // Home fades the whole footer in and out; its rows draw at full alpha inside it.
    val shown = remember { mutableFloatStateOf(1f) }
    val item = this
    Column(Modifier.fillMaxWidth()) {
        NewsFilterRow(shown, expanded, onPrimary, vm).invoke(item)
        TrendingNewsHeader(shown, vm, onPrimary, state, muted).invoke(item)
        if (state.endlessNews.isEmpty()) with(NewsTextItem(state, shown, muted)) { item.invoke() }
        else NewsRowItemContent(state, shown, vm).invoke(item)
        with(BackdropCaption(backdrop, muted, expanded, state, onPrimary, vm)) { item.invoke() }
    }
}

/** Asks for the next news batch as the news row is scrolled towards its end. */
internal suspend fun NewsRowEffect(listState: LazyListState, state: BrowserUiState, vm: BrowserViewModel) {
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
        .collect(LoadMoreOnScroll<Int>(state, vm))
}
