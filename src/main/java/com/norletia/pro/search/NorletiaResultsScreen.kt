/*
 * Draws the search results screen from a BrowserUiState snapshot and passes user actions back to
 * the BrowserViewModel. A header shows the query, the result count, the sources used and a
 * Research button, followed by the tab row, the provider strip and any bar specific to the current
 * tab. The body then shows exactly one of four things: a message when no Shorts platform is
 * selected, a loading or empty card with Retry, an adaptive image grid, or a list with an assist
 * overview, an optional conflicts card, result cards and a footer. The grid and the list each
 * watch their last visible index and call loadMoreSearch when it reaches the end of the results,
 * unless a load is running or the results are exhausted. ResultCard builds every list card, and
 * its footer can host extra per-row actions such as the Like, Save and Skip buttons used on the
 * Shorts tab.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.onResultsVisible
import com.norletia.pro.browser.loadMoreSearch
import com.norletia.pro.browser.setSearchTab
import com.norletia.pro.browser.recordShortSignal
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
import com.norletia.pro.assist.SearchAssistCard
import com.norletia.pro.nextgen.NetworkMonitor
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.search.engine.CompareSources
import com.norletia.pro.search.engine.Fusion
import com.norletia.pro.search.engine.ProviderRegistry
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.norletiaScreenBackground
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ResultKind
import androidx.compose.foundation.layout.aspectRatio
import com.norletia.pro.search.engine.InterestModel

// Colours shared by the result cards.
val CardInk = Color(0xFF1B1F2A)
val CardMuted = Color(0xFF4A5060)
/**
 * Title colour for every result kind except ANSWER, whose title uses CardInk instead.
 */
private val LinkBlue = Color(0xFF1A0DAB)
val UrlGreen = Color(0xFF0B6E2A)

/**
 * onOpenShop is not used here directly; it is only passed on to SearchTabsRow.
 */
@Composable
fun NorletiaResultsScreen(
    state: BrowserUiState,
    vm: BrowserViewModel,
    onOpenShop: () -> Unit = {},
) {
    // Everything below reads this one list: the header count, the empty check, the grid or list
    // items and the load-more threshold.
    val results = state.searchResults
    // The image grid is chosen only after the Shorts check and the empty-results check have both
    // passed.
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
        // For example, the query cats with 12 results and the intent label Shopping renders as
        // “cats” · 12 results · Shopping; a blank intent label drops the last part.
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
            // The sources text is computed even for an empty list but is only shown when there are
            // results; otherwise the weighted Spacer keeps the Research button pushed to the
            // right.
            if (results.isNotEmpty()) {
                Text(
                    "Sources used: $sources",
                    modifier = Modifier.weight(1f),
                    color = NorletiaColors.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }
            // Tapping the chip writes the current query to NextGen.researchQuery first and then
            // sets the panel to RESEARCH.
            Text(
                text = "🧠 Research",
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(NorletiaColors.teal)
                    .clickable {
                        NextGen.researchQuery = state.norletiaQuery
                        NextGen.panel = NextGen.Panel.RESEARCH // open() routes no Research
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = NorletiaColors.onTeal,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The tab row, the provider strip and the ShortsBar/JobsBar below appear in every state,
        // including loading and empty.
        SearchTabsRow(state, vm, onOpenShop)
        Spacer(modifier = Modifier.height(6.dp))
        ProviderStrip(state)
        Spacer(modifier = Modifier.height(6.dp))
        // Tell the view model once the results screen is shown.
        LaunchedEffect(Unit) { vm.onResultsVisible() }
        // On the Shorts tab, the platform picker bar sits above the results.
        if (state.searchTab == SearchTab.SHORTS) {
            ShortsBar(state, vm)
            Spacer(modifier = Modifier.height(6.dp))
        }
        // JobFiltersDialog is composed only while the Jobs tab is active, right after the JobsBar.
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
        // Example: on the SHORTS tab with an empty shortsPlatforms, or only tags that match no
        // first element in ProviderRegistry.shortsPlatforms, shortsEnabled is false and this
        // message replaces the results, even if results is non-empty. Any other tab is always
        // enabled.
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
            // weight(1f) gives the box the rest of the column's height, and TopCenter keeps the
            // card at the top instead of centring it vertically.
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
                    // While loading with no results yet, the count comes from searchStatus; five
                    // status entries show Searching 5 sources….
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
                        // Being offline takes precedence over any searchError; when online and
                        // searchError is null, the generic no-results text is shown.
                        val msg = when {
                            !online ->
                                "You're offline. Calculator, downloads, saved pages, settings, history and open tabs still work."
                            else -> state.searchError ?: "Information unavailable — no source returned results for this query."
                        }
                        Text(msg, color = CardInk, fontSize = 14.sp)
                        // Retry calls setSearchTab again with the current tab and the current
                        // searchMore value from state.
                        TextButton(onClick = { vm.setSearchTab(state.searchTab, state.searchMore) }) {
                            Text("Retry")
                        }
                    }
                }
            }
        } else if (isImageTab) {
            // Remembered so the scroll position survives recomposition while pages are appended.
            val gridState = rememberLazyGridState()
            // The effect restarts whenever the result count, loading flag or exhausted flag
            // changes, so the collector always compares against current values rather than the
            // ones captured when it started. Example: with 20 results, lastIndex is 19, so once
            // cell 19 (or the footer at index 20) is visible and nothing is loading, loadMore
            // runs. If nothing is visible, the index is -1 and does not trigger.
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
            // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows; a
            // 336dp-wide area gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are list positions, so appending a page keeps the keys of the existing
                // cells unchanged.
                itemsIndexed(results, key = { index, _ -> index }) { _, result -> ImageResultCell(result, vm) }
                // maxLineSpan makes the footer span the whole grid row, whatever the number of
                // columns.
                item(span = { GridItemSpan(maxLineSpan) }) { ImageResultFooter(state) }
            }
        } else {
            val listState = rememberLazyListState()
            // This uses the same trigger rule as the grid, but list indices are shifted by the
            // assist item and possibly the compare card. Example: with 20 results and no compare
            // card, results sit at indices 1 to 20, so the check fires when list index 19, the
            // 19th result, becomes visible.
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
            // Conflicts between sources over the first 80 results, memoised on the result list
            // and the query; any failure yields no conflicts.
            val conflicts = remember(results, state.norletiaQuery) {
                // The cap of 80 bounds the comparison cost on long lists. A replaced result list
                // recomputes the conflicts.
                runCatching { CompareSources.conflicts(results.take(80)) }.getOrDefault(emptyList())
            }
            // Item order is assist overview, then the optional compare card, then one row per
            // result, then the footer.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The fixed string key keeps the assist card's state stable as result pages are
                // added below it.
                item(key = "assist_overview") { AssistOverview(state, vm) }
                // Compare-across-sources card, shown only when sources conflict.
                if (conflicts.isNotEmpty()) {
                    // This item exists only when the memoised conflicts list is non-empty; its
                    // String key cannot clash with the Int index keys of the results.
                    item(key = "compare_sources") { CompareSourcesCard(conflicts, NavigateToFromConflict(vm)) }
                }
                // Int index keys, like the grid, stay distinct from the two String keys above.
                itemsIndexed(results, key = { index, _ -> index }) { _, result -> ResultRow(result, state, vm) }
                item { ResultsFooter(state) }
            }
        }
    }
}

/**
 * Both the whole card and the Open button call onOpen. actions is a RowScope extension so callers
 * can use row modifiers, and it is invoked inside the footer row between the date text and Open.
 */
@Composable
private fun ResultCard(
    result: AResult,
    query: String,
    onOpen: () -> Unit,
    /** Optional controls shown in the footer row, before the Open button. */
    actions: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onOpen)
            .padding(12.dp),
    ) {
        // Site line: favicon, then "source · kind" and the URL.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The favicon and its spacer are skipped entirely when the domain is blank, so the
            // text column starts at the card edge.
            if (result.domain.isNotBlank()) {
                AsyncImage(
                    model = Suggest.faviconUrl(result.domain),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFEFF2F7)),
                )
                Spacer(Modifier.width(6.dp))
            }
            Column(Modifier.weight(1f)) {
                // kindLabel turns the kind into its display word, for example PLACE becomes Place.
                Text(
                    result.source + " · " + kindLabel(result.kind),
                    color = CardInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The URL is cut to 90 characters before the one-line ellipsis applies.
                Text(
                    result.url.take(90),
                    color = UrlGreen,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.height(4.dp))

        // Body: text column + optional media thumbnail, top-aligned.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Answers keep the body ink colour because they are summaries rather than links.
                Text(
                    result.title,
                    color = if (result.kind == ResultKind.ANSWER) CardInk else LinkBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (result.snippet.isNotBlank()) {
                    // The snippet runs through highlight with the current query; answers allow 8
                    // lines, other kinds 3.
                    Text(
                        text = highlight(result.snippet, query),
                        color = CardMuted,
                        fontSize = 13.sp,
                        maxLines = if (result.kind == ResultKind.ANSWER) 8 else 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Meta line built from the result's extra fields; each part only when its value is present.
                val chips = buildList {
                    result.extra["channel"]?.takeIf { it.isNotBlank() }?.let { add(it) }
                    // The duration is read as seconds: "125" becomes 2:05, while "0", negative or
                    // non-numeric values add nothing.
                    result.extra["duration"]?.toIntOrNull()?.takeIf { it > 0 }?.let { s -> add("%d:%02d".format(s / 60, s % 60)) }
                    // Price and currency are joined and trimmed, so price 9.99 with currency USD
                    // gives USD 9.99, and with no currency the leading space is trimmed away to
                    // leave 9.99.
                    result.extra["price"]?.takeIf { it.isNotBlank() }?.let { add("${result.extra["currency"].orEmpty()} $it".trim()) }
                    // Original price, shown as "MRP …".
                    result.extra["originalPrice"]?.takeIf { it.isNotBlank() }?.let { add("MRP $it") }
                    // Rating + review count as "★ 4.5 (4500)".
                    result.extra["rating"]?.let { rating ->
                        add("★ $rating" + (result.extra["reviews"]?.let { " ($it)" } ?: ""))
                    }
                    // Unlike the fields above, seller and availability are added whenever the key
                    // exists, with no blank check.
                    result.extra["seller"]?.let { add("Seller: $it") }
                    result.extra["availability"]?.let { add(it) }
                    // The type field becomes a chip only for PLACE results.
                    result.extra["type"]?.takeIf { it.isNotBlank() && result.kind == ResultKind.PLACE }?.let { add(it) }
                    // Opening hours.
                    result.extra["hours"]?.let { add("Hours: $it") }
                    // Jobs add their own meta parts.
                    if (result.kind == ResultKind.JOB) addAll(jobMeta(result))
                }
                // The chips are joined with middle dots; two chips a and 2:05 show as a · 2:05,
                // cut off after two lines.
                if (chips.isNotEmpty()) {
                    Text(chips.joinToString(" · "), color = CardInk, fontSize = 12.sp, maxLines = 2)
                }
            }
            // Thumbnails are shown for every kind except plain web results.
            result.image?.takeIf { it.isNotBlank() && result.kind != ResultKind.WEB }?.let { src ->
                Spacer(Modifier.width(8.dp))
                // Videos and shorts get a 96x60 crop; other media 96x72.
                val isShort = result.kind == ResultKind.VIDEO || result.kind == ResultKind.SHORT
                // The thumbnail sits top-aligned beside the text column, and the Crop scale fills
                // the fixed box without distortion.
                AsyncImage(
                    model = src,
                    contentDescription = null,
                    modifier = Modifier.size(96.dp, if (isShort) 60.dp else 72.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // Provenance: engine labels for this result and the other providers that also returned it.
        val engines = Fusion.labelsOf(result)
        // Both lists come from Fusion for this result; the row below is omitted when both are
        // empty.
        val also = Fusion.alsoFrom(result)
        if (engines.isNotEmpty() || also.isNotEmpty()) {
            // Horizontal scrolling keeps many engine labels on one line instead of wrapping the
            // card.
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).horizontalScroll(androidx.compose.foundation.rememberScrollState()),
            ) {
                engines.forEach { name ->
                    Text(
                        name,
                        color = Color(0xFF37474F),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFECEFF1))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                if (also.isNotEmpty()) {
                    Text(
                        "Also: " + also.joinToString(", "),
                        color = CardMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        // Footer: source and date (job dates for jobs), then the per-card actions and an Open button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Jobs show their own dates from jobDates; other kinds show the source, or the domain
            // when the source is blank, followed by the date label.
            val posted = if (result.kind == ResultKind.JOB) jobDates(result)
                else "${result.source.ifBlank { result.domain }} · ${resultDateLabel(result)}"
            Text(
                posted,
                color = CardMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Receives this footer Row as its scope, so the per-card actions sit after the
            // weighted date text and before Open.
            actions?.invoke(this)
            TextButton(onClick = onOpen, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) {
                Text("Open ↗", fontSize = 12.sp)
            }
        }
    }
}

// Text colours used on result cards.

@Composable
internal fun ImageCard(
    r: AResult,
    onOpen: () -> Unit,
) {
    // These are local aliases of the shared card colours used by the grid cell's text.
    val gridInk = CardInk
    val gridMuted = CardMuted
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onOpen),
    ) {
        // The fixed 16:12 aspect ratio keeps grid cells the same height whatever size the source
        // image is; the background shows while the image loads.
        AsyncImage(
            model = r.image,
            contentDescription = r.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 12f)
                .background(Color(0xFFEFF2F7)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(6.dp)) {
            Text(
                r.title,
                color = gridInk,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing or non-numeric width or height becomes 0, which suppresses the dimensions
            // suffix.
            val w = r.extra["width"]?.toIntOrNull() ?: 0
            val h = r.extra["height"]?.toIntOrNull() ?: 0
            // The site falls back to the source name when the domain is blank.
            val site = r.domain.takeIf { it.isNotBlank() } ?: r.source
            // Example: width 1920 and height 1080 give " · 1920×1080"; if either is 0, the suffix
            // is empty.
            val dims = if (w > 0 && h > 0) " · ${w}×$h" else ""
            Text(
                site + dims,
                color = gridMuted,
                fontSize = 10.sp,
                maxLines = 1,
            )
            Text(
                "${r.source} · ${resultDateLabel(r)}",
                color = gridMuted,
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * As a when expression with no else branch, it must cover every ResultKind, so adding a kind
 * without a label here fails to compile. ANSWER is shown as Summary and STORE_LINK as Store
 * search.
 */
private fun kindLabel(k: ResultKind): String = when (k) {
    ResultKind.WEB -> "Web"
    ResultKind.NEWS -> "News"
    ResultKind.IMAGE -> "Image"
    ResultKind.VIDEO -> "Video"
    ResultKind.SHORT -> "Short"
    ResultKind.PRODUCT -> "Product"
    ResultKind.PLACE -> "Place"
    ResultKind.ANSWER -> "Summary"
    ResultKind.CODE -> "Code"
    ResultKind.FORUM -> "Forum"
    ResultKind.BOOK -> "Book"
    ResultKind.PAPER -> "Paper"
    ResultKind.STORE_LINK -> "Store search"
    ResultKind.JOB -> "Job"
}

// ---------- ACCENT + DARK / PROFESSIONAL PALETTE ----------

// ---------- CARD ACTIONS ----------
// Like / Save / Skip row for a short; like and save are only recorded once.
@Composable
private fun RowScope.ShortActions(
    r: AResult, state: com.norletia.pro.browser.BrowserUiState, model: BrowserViewModel) {
    // Liked and saved status is looked up by the result URL in the sets held in state.
    val liked = r.url in state.likedShorts
    val saved = r.url in state.savedShorts
    // Like records a LIKE signal only while the URL is not yet liked, so repeated taps after the
    // state updates do nothing.
    TextButton(onClick = {
        if (!liked) model.recordShortSignal(r, InterestModel.Signal.LIKE)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(if (liked) "♥ Liked" else "♡ Like",
            color = if (liked) Color(0xFFC2185B) else CardMuted, fontSize = 12.sp)
    }
    // Save follows the same once-only rule against savedShorts.
    TextButton(onClick = {
        if (!saved) model.recordShortSignal(r, InterestModel.Signal.SAVE)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(if (saved) "Saved" else "Save", color = CardMuted, fontSize = 12.sp)
    }
    // Skip has no guard, so each tap records another SKIP signal.
    TextButton(onClick = {
        model.recordShortSignal(r, InterestModel.Signal.SKIP)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text("Skip", color = CardMuted, fontSize = 12.sp)
    }
}

// One list row: a Shorts result gets its Like / Save / Skip row and opens through the Shorts path.
@Composable
internal fun ResultRow(result: AResult, state: com.norletia.pro.browser.BrowserUiState, vm: BrowserViewModel) {
    // On the Shorts tab, cards open through OpenShortResult and carry the ShortActions row; every
    // other tab opens through NavigateToResult with no extra actions.
    if (state.searchTab == SearchTab.SHORTS) ResultCard(result, state.norletiaQuery, OpenShortResult(vm, result)) { ShortActions(result, state, vm) }
    else ResultCard(result, state.norletiaQuery, NavigateToResult(vm, result))
}

@Composable
internal fun ImageResultCell(result: AResult, vm: BrowserViewModel) = ImageCard(result, NavigateToResult(vm, result))

@Composable
internal fun ImageResultFooter(state: com.norletia.pro.browser.BrowserUiState) = Footer(state)

@Composable
internal fun ResultsFooter(state: com.norletia.pro.browser.BrowserUiState) = Footer(state)

@Composable
internal fun AssistOverview(state: com.norletia.pro.browser.BrowserUiState, vm: BrowserViewModel) =
    SearchAssistCard(state.norletiaQuery, ShowNorletiaResults(vm), NavigateToUrl(vm))
