/*
 * Builds the Compose pieces of the search results screen: the tab chip row, provider status chips,
 * the paging footer, the shorts platform picker with its personalization hint, and a card of
 * conflicting source claims, plus two plain helpers for date labels and query highlighting. Data
 * comes in through BrowserUiState, and user actions go out through calls on BrowserViewModel
 * (setSearchTab, setShortsPlatforms, resetPersonalization) or through callbacks such as onOpenShop
 * and onOpen. Dropdown open flags and the card's expanded flag are local remembered state, so they
 * reset whenever their composable leaves composition.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.setSearchTab
import com.norletia.pro.browser.setShortsPlatforms
import com.norletia.pro.browser.resetPersonalization
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.MoreTabs
import com.norletia.pro.search.engine.SearchTab
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.NorletiaColors
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.IntentDetector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.norletia.pro.search.engine.ProviderRegistry
import androidx.compose.foundation.layout.height
import com.norletia.pro.search.engine.CompareSources


// Scrollable row of search tab chips with the "More" dropdown and the Shop chip.
@Composable
internal fun SearchTabsRow(
    state: BrowserUiState,
    model: BrowserViewModel,
    onOpenShop: () -> Unit,
) {
    // Only a tap on the More chip sets this to true; picking a menu item or dismissing the menu
    // sets it back to false.
    val moreOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SearchTab.AI never gets a chip here, and the remaining chips follow the enum's
        // declaration order.
        SearchTab.entries.filter { it != SearchTab.AI }.forEach { t ->
            val selected = state.searchTab == t
            // The Box anchors the "More" dropdown to its chip.
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) NorletiaColors.teal else Color.White)
                        .border(1.dp, if (selected) Color.Transparent else Color(0x33000000), RoundedCornerShape(20.dp))
                        .clickable {
                            // Tapping More only opens the menu and does not change the tab; the
                            // tab changes when a menu item passes its entry to setSearchTab. Every
                            // other chip selects its tab at once.
                            if (t == SearchTab.MORE) moreOpen.value = true else model.setSearchTab(t)
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chosen More entry replaces the chip's label only while More is the
                    // current tab and searchMore is non-null, so after a different tab is picked
                    // the chip reads t.label again.
                    val lbl = if (t == SearchTab.MORE && selected && state.searchMore != null)
                        state.searchMore ?: t.label
                    else t.label
                    Text(
                        text = lbl,
                        color = if (selected) NorletiaColors.onTeal else CardInk,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    if (t == SearchTab.MORE) {
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (selected) NorletiaColors.onTeal else CardInk,
                        )
                    }
                }
                // The menu shares the More chip's Box, which anchors the dropdown to that chip.
                if (t == SearchTab.MORE) {
                    SolidDropdownMenu(
                        expanded = moreOpen.value,
                        onDismissRequest = { moreOpen.value = false },
                        modifier = Modifier.heightIn(max = 420.dp),
                    ) {
                        // Each entry in MoreTabs.all becomes one item, and its click passes the
                        // entry string as the sub-selection before closing the menu.
                        MoreTabs.all.forEach { m ->
                            DropdownMenuItem(
                                text = { Text(m) },
                                onClick = {
                                    model.setSearchTab(SearchTab.MORE, m)
                                    moreOpen.value = false
                                },
                            )
                        }
                    }
                }
            }
        }
        // Shop small chip
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .border(1.dp, Color(0x33000000), RoundedCornerShape(20.dp))
                .clickable { onOpenShop() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            // The Shop chip never shows as selected; it only calls the callback, so the search tab
            // state is left unchanged.
            Text(text = "Shop", color = CardInk, fontSize = 13.sp)
        }
    }
}

// Text colour used on the light provider status chips.

@Composable
internal fun ProviderStrip(state: BrowserUiState) {
    // When the status list is empty, nothing is emitted and the strip takes up no space.
    if (state.searchStatus.isEmpty()) return
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The state string picks the colour and text: "ok" shows the count, "unavailable" and
        // "failed" show the message, and any other value gets the yellow chip with just the name
        // and an ellipsis.
        state.searchStatus.forEach { st ->
            val (bg, text) = when (st.state) {
                "ok" -> Color(0xFFE6F4EA) to "${st.name} ✓ ${st.count}"
                "unavailable" -> Color(0xFFF1F3F4) to "${st.name}: ${st.message}"
                "failed" -> Color(0xFFFDECEA) to "${st.name}: ${st.message}"
                else -> Color(0xFFFFF8E1) to "${st.name}…"
            }
            Text(
                text,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                fontSize = 10.sp,
                color = CardInk,
            )
        }
    }
}

/**
 * Loading is checked first, so the spinner wins if searchLoading and searchExhausted are both
 * true; when neither is set, the box is empty but keeps its vertical padding.
 */
@Composable
internal fun Footer(state: BrowserUiState) {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        when {
            state.searchLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Loading more results…", color = NorletiaColors.textMuted, fontSize = 12.sp)
            }
            // Only statuses with state "ok" and a count above zero count as sources; for example,
            // three "ok" providers with counts 5, 0 and 7 give "2 sources".
            state.searchExhausted -> Text(
                "End of results — ${state.searchResults.size} unique results from " +
                    "${state.searchStatus.count { it.state == "ok" && it.count > 0 }} sources.",
                color = NorletiaColors.textMuted,
                fontSize = 12.sp,
            )
            else -> Unit
        }
    }
}

/**
 * Turns a result's millisecond timestamp into a relative or absolute label, with an optional
 * prefix taken from the result's extras.
 */
fun resultDateLabel(r: AResult): String {
    // A zero or negative timestamp is treated as missing, so it gets the fixed text rather than a
    // relative label.
    if (r.date <= 0L) return "Date unavailable"
    // A "dateLabel" extra, when present, becomes a prefix with a trailing space; otherwise the
    // prefix is empty.
    val precision = (r.extra["dateLabel"] as String?)?.let { "$it " } ?: ""
    // Age in whole minutes, truncated by integer division, so 119 seconds gives 1.
    val delta = (System.currentTimeMillis() - r.date) / 60_000L
    val relative = when {
        // A timestamp in the future gives a negative delta and falls back to the absolute date in
        // the default locale.
        delta < 0L -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(r.date))
        // Anything under a minute is still shown as "1 min ago" because of coerceAtLeast.
        delta < 60L -> "${delta.coerceAtLeast(1)} min ago"
        // Hours are truncated, so a delta of 150 minutes reads "2 h ago".
        delta < 24 * 60L -> "${delta / 60} h ago"
        // Up to 30 days reads in days, so 4000 minutes gives 4000 / 1440 = 2, "2 days ago";
        // anything older shows the absolute date.
        delta < 30 * 24 * 60L -> "${delta / (24 * 60)} days ago"
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(r.date))
    }
    // With a "dateLabel" of "Updated" and a 3-hour age, the result is "Updated 3 h ago".
    return precision + relative
}

// Bolds every occurrence of the query's longer terms in the text, case-insensitively.
internal fun highlight(text: String, query: String): AnnotatedString = buildAnnotatedString {
    // The full text is appended once, and bold spans are then layered over ranges found in its
    // lowercased copy.
    append(text)
    val lower = text.lowercase()
    // Terms of two characters or fewer are skipped, so short words like "of" are never bolded.
    IntentDetector.terms(query).filter { it.length > 2 }.forEach { term ->
        var index = 0
        while (true) {
            // Each search starts from the end of the previous match, so "abc" in "abcabc" gives
            // spans 0–3 and 3–6 and no overlapping spans.
            index = lower.indexOf(term, index)
            if (index < 0) break
            addStyle(SpanStyle(fontWeight = FontWeight.Bold), index, index + term.length)
            // Moving past the matched term makes sure the loop moves forward and ends once indexOf
            // returns -1.
            index += term.length
        }
    }
}

// Shorts bar: a platform count chip that opens a dropdown of shorts platforms,
// followed by a personalization hint line.
@Composable
internal fun ShortsBar(state: BrowserUiState, model: BrowserViewModel) {
    // Local open flag for the platform menu; the item clicks below leave it open so several
    // platforms can be toggled in a row.
    var platformsOpen by remember { mutableStateOf(false) }
    // Each registry entry is a pair of a platform label and its providers, and the label is what
    // gets stored in the selection set.
    val all = ProviderRegistry.shortsPlatforms
    val selected = state.shortsPlatforms
    // Only labels present in the registry are counted, so with 5 platforms and 2 of them selected
    // the chip reads "Platforms (2/5)".
    val pCount = all.count { it.first in selected }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0x33000000), RoundedCornerShape(20.dp))
                    .clickable { platformsOpen = true }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Platforms ($pCount/${all.size})", color = CardInk, fontSize = 13.sp)
                Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = CardInk)
            }
            SolidDropdownMenu(expanded = platformsOpen, onDismissRequest = { platformsOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // "Select all" replaces the selection with every registry label, and "Clear"
                    // replaces it with an empty set; neither closes the menu.
                    TextButton(onClick = { model.setShortsPlatforms(all.map { it.first }.toSet()) }, content = { Text("Select all") })
                    TextButton(onClick = { model.setShortsPlatforms(emptySet()) }, content = { Text("Clear") })
                }
                all.forEach { (label, providers) ->
                    val enabled = label in selected
                    // The subtitle comes from the first provider's statusLabel for the current
                    // keys; a platform with no providers gets an empty string, which hides the
                    // subtitle.
                    val status = providers.firstOrNull()?.statusLabel(state.providerKeys) ?: ""
                    // A click toggles this label by removing it from the current set or adding it
                    // to the set, then sends the new set to the view model.
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(label)
                                if (status.isNotEmpty()) Text(status, fontSize = 11.sp, color = NorletiaColors.textMuted)
                            }
                        },
                        onClick = {
                            val next = if (enabled) selected - label else selected + label
                            model.setShortsPlatforms(next)
                        },
                        leadingIcon = { if (enabled) Text("✓", fontWeight = FontWeight.Bold, color = NorletiaColors.accent) },
                    )
                }
            }
        }

        Spacer(Modifier.width(8.dp))
        // Personalization hint built from the learned interests.
        val interests = state.interestSummary.take(3)
        // At most three interests are shown, joined with " · ", and the hint takes the remaining
        // row width, cut with an ellipsis after one line.
        Text(
            text = if (interests.isEmpty()) "Personalization: learning from what you watch"
            else "For you: ${interests.joinToString(" · ") { it.toString() }}",
            modifier = Modifier.weight(1f),
            color = NorletiaColors.textMuted, fontSize = 11.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Reset appears only when there are learned interests to clear.
        if (interests.isNotEmpty()) {
            TextButton(onClick = { model.resetPersonalization() }, contentPadding = PaddingValues(horizontal = 6.dp), content = { Text("Reset", fontSize = 11.sp) })
        }
    }
}

/**
 * Collapsed, the card lists the first two conflicts; the toggle below switches between those two
 * and the full list.
 */
@Composable
internal fun CompareSourcesCard(
    conflicts: List<CompareSources.Conflict>,
    onOpen: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF8E1))
            .border(1.dp, Color(0x33FFA000), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            "⚖ Information differs between sources",
            color = CardInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            "Values below are quoted from the result snippets — check the sources " +
                "before relying on them.",
            color = CardMuted, fontSize = 11.sp,
        )
        // Only the first two conflicts are listed until the card is expanded
        val shown = if (expanded) conflicts else conflicts.take(2)
        shown.forEach { c ->
            Spacer(Modifier.height(6.dp))
            Text(c.attribute, color = CardInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Each conflict shows at most six claims, even when expanded, and tapping a claim
            // passes its URL to onOpen.
            c.claims.take(6).forEach { claim ->
                Text(
                    "• ${claim.display} — ${claim.source}",
                    color = Color(0xFF0B6BCB), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clickable { onOpen(claim.url) }
                        .padding(vertical = 1.dp),
                )
            }
        }
        // The toggle appears only when there are more than two conflicts; for example, with 5
        // conflicts it reads "Show all 5" and then "Show less".
        if (conflicts.size > 2) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Show less" else "Show all ${conflicts.size}")
            }
        }
    }
}
