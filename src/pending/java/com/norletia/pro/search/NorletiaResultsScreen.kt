package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.nextgen.NetworkMonitor
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.search.engine.CompareSources
import com.norletia.pro.search.engine.Fusion
import com.norletia.pro.search.engine.ProviderRegistry
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.norletiaScreenBackground

// Colours shared by the result cards.
val CardInk = Color(0xFF1B1F2A)
val CardMuted = Color(0xFF4A5060)
private val LinkBlue = Color(0xFF1A0DAB)
val UrlGreen = Color(0xFF0B6E2A)

@Composable
fun NorletiaResultsScreen(
    state: BrowserUiState,
    vm: BrowserViewModel,
    onOpenShop: () -> Unit = {},
) {
    val results = state.searchResults
    val isImageTab = state.searchTab == SearchTab.IMAGES

    Column(
        modifier = Modifier
            .fillMaxSize()
            .norletiaScreenBackground()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Norletia Search",
            color = NorletiaColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // Header, e.g. query "owl", 3 results, intent label "Local" gives “owl” · 3 results ·
        // Local. A blank label adds nothing.
        Text(
            text = "\u201C" + state.norletiaQuery + "\u201D \u00B7 " + results.size +
                " results" +
                (state.searchIntentLabel.takeIf { it.isNotBlank() }?.let { " \u00B7 $it" } ?: ""),
            color = NorletiaColors.textMuted,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Memoised on the result list so it only recomputes when the results change.
            val sources = remember(results) { Fusion.sourcesUsed(results) }
            if (results.isNotEmpty()) {
                Text(
                    "Sources used: $sources",
                    modifier = Modifier.weight(1f),
                    color = NorletiaColors.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Holds the weighted slot when there are no results, so the Research chip stays at
                // the right edge either way.
                Spacer(modifier = Modifier.weight(1f))
            }
            Text(
                text = "🧠 Research",
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(NorletiaColors.teal)
                    .clickable {
                        // The research query is set before the panel opens, so it carries the
                        // current search text.
                        NextGen.setResearchQuery(state.norletiaQuery)
                        NextGen.open(NextGen.Panel.RESEARCH)
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = NorletiaColors.onTeal,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        SearchTabsRow(state, vm, onOpenShop)
        Spacer(modifier = Modifier.height(6.dp))
        ProviderStrip(state)
        Spacer(modifier = Modifier.height(6.dp))
        // Tell the view model once the results screen is shown.
        LaunchedEffect(Unit) { vm.onResultsVisible() }
        if (state.searchTab == SearchTab.SHORTS) {
            ShortsBar(state, vm)
            Spacer(modifier = Modifier.height(6.dp))
        }
        if (state.searchTab == SearchTab.JOBS) {
            JobsBar(state, vm)
            Spacer(modifier = Modifier.height(6.dp))
            JobFiltersDialog(state, vm)
        }

        // Shared load-more action for the image grid and the list.
        val loadMore: () -> Unit = { vm.loadMoreSearch() }
        // On the Shorts tab, at least one selected platform must be a known Shorts platform.
        val shortsEnabled = state.searchTab != SearchTab.SHORTS ||
            state.shortsPlatforms.any { tag -> ProviderRegistry.shortsPlatforms.any { it.first == tag } }
        // A non-Shorts tab is always enabled. On Shorts, a selected tag counts only if it matches
        // the first element of a registry entry.
        if (!shortsEnabled) {
            Text(
                "No Shorts platform selected — choose at least one platform above.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp),
                color = CardInk,
                fontSize = 14.sp,
            )
        } else if (results.isEmpty()) {
            // weight(1f) gives the empty-state box the remaining height under the fixed header
            // rows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The spinner appears only while the list is still empty. Once results exist,
                    // loading progress shows in the footers instead.
                    if (state.searchLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "Searching " + state.searchStatus.size + " sources…",
                            color = CardMuted,
                            fontSize = 13.sp,
                        )
                    } else {
                        // When offline, list what still works instead of a search error.
                        val online by NetworkMonitor.online.collectAsState()
                        // Being offline takes precedence over any stored searchError.
                        val msg = when {
                            !online ->
                                "You're offline. Calculator, downloads, saved pages, settings, history and open tabs still work."
                            else -> state.searchError ?: "Information unavailable — no source returned results for this query."
                        }
                        Text(msg, color = CardInk, fontSize = 14.sp)
                        // Retry re-selects the current tab with the current searchMore value
                        // rather than calling a separate retry path.
                        TextButton(onClick = { vm.setSearchTab(state.searchTab, state.searchMore) }) {
                            Text("Retry")
                        }
                    }
                }
            }
        } else if (isImageTab) {
            val gridState = rememberLazyGridState()
            // The collector reads state.searchLoading, state.searchExhausted and results as they
            // were at launch. These keys restart it whenever those values change, so it never acts
            // on stale flags. The restart also re-emits the current last index, which lets a short
            // page that already fits on screen load the next one.
            androidx.compose.runtime.LaunchedEffect(
                gridState,
                results.size,
                state.searchLoading,
                state.searchExhausted,
            ) {
                // Load the next page once the last result cell comes into view.
                snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                    .collect { lastVisible ->
                        if (!state.searchLoading && !state.searchExhausted && lastVisible >= results.lastIndex) {
                            loadMore()
                        }
                    }
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are positions, not result identities. Duplicate results can't clash, but if
                // the list is reordered, item state follows the slot rather than the result.
                itemsIndexed(results, key = { index, _ -> index }) { _, result -> ImageResultCell(result, vm) }
                // The footer spans the full row and sits at index results.size. Reaching it also
                // meets the lastIndex check.
                item(span = { GridItemSpan(maxLineSpan) }) { ImageResultFooter(state) }
            }
        } else {
            val listState = rememberLazyListState()
            // Keyed for the same reason as the grid effect. Layout indices here also count the
            // overview item, and the compare card when it is shown. So the check passes once the
            // row one or two before the last result becomes visible.
            androidx.compose.runtime.LaunchedEffect(
                listState,
                results.size,
                state.searchLoading,
                state.searchExhausted,
            ) {
                // Load the next page once the last result row comes into view.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                    .collect { lastVisible ->
                        if (!state.searchLoading && !state.searchExhausted && lastVisible >= results.lastIndex) {
                            loadMore()
                        }
                    }
            }
            // Conflicts between sources over the first 80 results, memoised on the result count
            // and the query; any failure yields no conflicts.
            val conflicts = remember(results.size, state.norletiaQuery) {
                // The cap of 80 bounds the comparison cost on long lists. A result list replaced
                // with the same size and query keeps the old conflicts.
                runCatching { CompareSources.conflicts(results.take(80)) }.getOrDefault(emptyList())
            }
            // Weighted for the same reason as the grid, so the list scrolls within the remaining
            // height.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The String keys here cannot collide with the Int index keys of the result rows.
                item(key = "assist_overview") { AssistOverview(state, vm) }
                // Compare-across-sources card, shown only when sources conflict.
                if (conflicts.isNotEmpty()) {
                    item(key = "compare_sources") { CompareSourcesCard(conflicts, vm) }
                }
                itemsIndexed(results, key = { index, _ -> index }) { _, result -> ResultRow(result, state, vm) }
                item { ResultsFooter(state) }
            }
        }
    }
}
