/*
 * Builds the body of the search-source picker: a header with optional back and close buttons, a
 * filter field, and then one of three bodies. The body is a short quick list, a sorted full list
 * in sections, or the options of one parent engine. All mode state lives in MutableState objects
 * owned by the caller, so writing to submenuParentId, filter, full or sortMode here recomposes the
 * picker into another mode. Choices leave through onSelect and onDismiss, which are handed on to
 * the list builders. The chosen sort is written through EnginePickerSetSort with the given
 * SharedPreferences.
 */
package com.norletia.pro.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.data.model.EngineRanking
import com.norletia.pro.data.model.PlaySafeEngines
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.data.model.EngineCategory
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The mode is derived on each recomposition from the passed states. A non-null submenuParentId
 * shows that engine's options. Otherwise, a blank filter with full false shows the quick list, and
 * anything else shows the sectioned list.
 */
@Composable
internal fun EnginePickerContent(
    selectedId: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    submenuParentId: MutableState<String?>,
    filter: MutableState<String>,
    full: MutableState<Boolean>,
    ctx: Context,
    blurb: MutableState<SearchEngine?>,
    sortMode: MutableState<String>,
    sp: SharedPreferences,
    collapsed: MutableState<Set<String>>,
    expanded: MutableState<Set<String>>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only inside a submenu. Clearing submenuParentId returns the
            // picker to the top-level list on the next recomposition.
            if (submenuParentId.value != null) {
                IconButton(
                    onClick = remember { { submenuParentId.value = null } },
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = NorletiaColors.onCard) }
                )
            }
            // The `!!` holds because this branch reads the same value that was just tested as
            // non-null in this recomposition.
            val title = if (submenuParentId.value == null) "Search Sources" else "${SearchEngines.byId(submenuParentId.value!!).name} options"
            Text(title, color = NorletiaColors.onCard, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Shows how many entries EngineRanking.working holds, next to the title.
            Text(EngineRanking.working.size.toString(), color = NorletiaColors.onCardMuted, fontSize = 12.sp)
            IconButton(onClick = onDismiss, content = { EnginePickerCloseIcon() })
        }
        // Reads filter.value at each call, so every use below sees the text current in this
        // recomposition.
        fun filterText(): String = filter.value
        OutlinedTextField(
            value = filterText(),
            onValueChange = remember { { text: String -> filter.value = text } },
            singleLine = true,
            placeholder = { EnginePickerFilterPlaceholder(submenuParentId)() },
            leadingIcon = { EnginePickerSearchIcon() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onAny = { }),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))

        // Typing any non-blank text, opening a submenu or tapping the More button leaves the quick
        // list for the full list.
        val showQuick = !full.value && filterText().isBlank() && submenuParentId.value == null
        if (showQuick) {
            // With no keys, this list is computed once while the picker stays in composition.
            // Later usage changes only reorder it after the picker leaves and re-enters
            // composition.
            val quick = remember {
                // Example: usage {b=9, a=5, d=2, c=1} gives b, a, d first, then "norletia" and
                // GLOBAL_TOP. distinct keeps the first occurrence of each id.
                val ordered = EngineRanking.usage(ctx).entries.sortedByDescending { it.value }.map { it.key }
                val base = listOf("norletia") + EngineRanking.GLOBAL_TOP
                (ordered.take(3) + base).distinct()
                    .mapNotNull { id -> runCatching { SearchEngines.byId(id) }.getOrNull()?.takeIf { it.id == id && PlaySafeEngines.allowed(it) } }
                    .take(9)
            }
            // weight(1f) lets the list take the height left over, so the More button below stays
            // visible.
            LazyColumn(
                modifier = Modifier.weight(1f).testTag("engine_quick"),
                content = EnginePickerQuickList(quick, selectedId, ctx, onSelect, onDismiss, blurb)
            )
            // Setting full to true makes showQuick false on the next recomposition, which switches
            // to the sorted list with sort chips.
            TextButton(
                onClick = { full.value = true },
                modifier = Modifier.fillMaxWidth().testTag("engine_more"),
                content = { MoreSourcesButtonLabel(this) }
            )
            // Ends the Column early, so the sort chips and the full list are not composed in quick
            // mode.
            return@Column
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each key is the value compared against sortMode.value and handed to
            // EnginePickerSetSort. The keys are "type", "popular" and "az".
            listOf("type" to "Groups", "popular" to "Popular", "az" to "A–Z").forEach { (key, label) ->
                val selected = sortMode.value == key
                // The selected chip is drawn teal, and the others use the search-bar colour.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) NorletiaColors.teal else NorletiaColors.searchBar)
                        .clickable(onClick = EnginePickerSetSort(key, sp, sortMode))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(label, color = if (selected) NorletiaColors.onTeal else NorletiaColors.onCard, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        val parentId = submenuParentId.value
        if (parentId == null) {
            // Country and usage are read once per composition entry. Their values are captured by
            // the sorting below.
            val country = remember { EngineRanking.countryOf(ctx) }
            val usage = remember { EngineRanking.usage(ctx) }
            // The producer restarts whenever the sort mode or filter text changes, and any
            // previous run is cancelled. It starts from an empty list, so the list is empty until
            // the first sort finishes.
            val sections = produceState(initialValue = emptyList<Pair<String, List<SearchEngine>>>(), sortMode.value, filterText()) {
                value = withContext(Dispatchers.Default) {
                    // Sorting runs on the Default dispatcher, off the main thread. Only engines
                    // that PlaySafeEngines allows are considered.
                    val base = SearchEngines.all.filter { PlaySafeEngines.allowed(it) }
                    // The query is trimmed and lowercased, so matching ignores case and
                    // surrounding spaces. A blank query keeps every allowed engine.
                    val q = filterText().trim().lowercase()
                    // Matching also checks the lowercased enum name of the category, so "pop"
                    // matches every POPULAR engine. In "az" mode, sections are keyed by the
                    // uppercased first character of the name and sorted by that letter, and each
                    // section is sorted by name.
                    val filtered = if (q.isBlank()) base else base.filter { e ->
                        e.name.lowercase().contains(q) || e.category.name.lowercase().contains(q)
                    }
                    // "type" sorts groups by category label, then within each group by usage
                    // descending, GLOBAL_TOP and country rank (absent ranks as 99), "norletia", then
                    // name. Any other mode, including "popular", yields one "All" section with
                    // "norletia" pinned first.
                    when (sortMode.value) {
                        "type" -> filtered.groupBy { e -> categoryLabel(e.category) }
                            .toList()
                            .sortedBy { (name, _) -> name }
                            .map { (name, list) ->
                                name to list.sortedWith(
                                    compareBy<SearchEngine> { -(usage[it.id] ?: 0) }
                                        .thenBy { EngineRanking.GLOBAL_TOP.indexOf(it.id).let { idx -> if (idx < 0) 99 else idx } }
                                        .thenBy { EngineRanking.COUNTRY_TOP[country]?.indexOf(it.id)?.let { idx -> if (idx < 0) 99 else idx } ?: 99 }
                                        .thenBy { it.id != "norletia" }
                                        .thenBy { it.name }
                                )
                            }
                        "az" -> filtered.groupBy { e -> e.name.first().uppercaseChar().toString() }
                            .toList()
                            .sortedBy { (letter, _) -> letter }
                            .map { (letter, list) ->
                                letter to list.sortedWith(
                                    compareBy<SearchEngine> { it.name }
                                )
                            }
                        else -> listOf("All" to filtered.sortedWith(
                            compareBy<SearchEngine> { if (it.id == "norletia") 0 else 1 }
                                .thenBy { -(usage[it.id] ?: 0) }
                                .thenBy { EngineRanking.GLOBAL_TOP.indexOf(it.id).let { idx -> if (idx < 0) 99 else idx } }
                                .thenBy { EngineRanking.COUNTRY_TOP[country]?.indexOf(it.id)?.let { idx -> if (idx < 0) 99 else idx } ?: 99 }
                                .thenBy { it.name }
                        ))
                    }
                }
            }
            // EngineListContent returns a function on the lazy list scope. It is applied to this
            // scope to emit the sections, the headers controlled by collapsed and expanded, and
            // the rows.
            LazyColumn(modifier = Modifier.testTag("engine_list")) {
                EngineListContent(sections, collapsed, filter, sortMode, sp, selectedId, expanded, ctx, onSelect, onDismiss, blurb)(this)
            }
        } else {
            // The parent engine is looked up fresh each recomposition. The remember below rebuilds
            // the items when it or the other keys change.
            val engine = SearchEngines.byId(parentId)
            // filter is not a key. It is passed as the MutableState itself, so the content builder
            // can read its current text.
            val items = remember(selectedId, engine, onSelect, onDismiss, parentId) {
                EnginePickerLazyContent(parentId, selectedId, engine, onSelect, onDismiss, filter)
            }
            LazyColumn(content = items)
        }
    }
}

/** The heading of an engine category in the "Groups" sort, as [SearchEngines.grouped] names it. */
private fun categoryLabel(c: EngineCategory): String = when (c) {
    EngineCategory.POPULAR -> "Popular"
    EngineCategory.REGIONAL -> "Regional"
    // Because "type" sorts headings alphabetically, groups appear in the order Other, Popular,
    // Regional, Specialty.
    EngineCategory.SPECIALIST -> "Specialty"
    EngineCategory.OTHER -> "Other"
}
