package com.norletia.pro.ui.components

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.data.model.EngineBlurbs
import com.norletia.pro.data.model.SearchEngine
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.data.model.WorldLanguage
import com.norletia.pro.lang.LangCodes
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.Glass
import kotlinx.coroutines.delay

/**
 * Shared small composables: a translate button, the language and search engine pickers with
 * their rows, the language chip and the page progress bar.
 */

@Composable
fun FloatingTranslateButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.size(32.dp),
        shape = CircleShape,
        containerColor = Glass.container,
        contentColor = Color(0xFF6B8CAF),
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 2.dp, pressedElevation = 3.dp),
    ) { TranslateButtonIcon() }
}

/**
 * Searchable list of languages. Each row shows the native name, the English name and the
 * countries that speak it.
 */
@Composable
fun LanguagePickerDialog(selectedCode: String, onSelect: (String, String) -> Unit, onDismiss: () -> Unit, translateTypedText: Boolean = true) {
    // The typed text and the filter text are separate states, so filtering the list does not
    // change the text to translate. Both reset to empty whenever the dialog leaves composition.
    val typed = remember { mutableStateOf("") }
    // Text used only for filtering the language list.
    val langFilter = remember { mutableStateOf("") }
    // Fixed 560.dp height, the same as EnginePickerDialog.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().height(560.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = NorletiaColors.card),
        ) {
            // translateTypedText is only forwarded; the list content decides what it does.
            LanguagePickerContent(
                typed = typed,
                langFilter = langFilter,
                selectedCode = selectedCode,
                onSelect = onSelect,
                translateTypedText = translateTypedText,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
fun LanguageRow(lang: WorldLanguage, selected: Boolean, onClick: () -> Unit) {
    // Native name when it can be rendered, else the English name.
    val display = remember(lang.code) { if (LangText.renderable(lang.nativeName)) lang.nativeName else lang.name }
    // Names the bridge language for codes that are only translated approximately.
    val bridged = remember(lang.code) {
        // The suffix names the target that approximate codes are translated through, for example "
        // · via " followed by that target. The suffix is empty for every other code.
        if (LangCodes.approximate(lang.code)) " · via " + LangCodes.translateTarget(lang.code) else ""
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) NorletiaColors.teal.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The country list is joined with " / " and cut to one line, so long lists are
            // truncated. With no countries, the line ends after the dash.
            Text(
                text = "${display} — ${lang.countries.joinToString(" / ")}",
                color = NorletiaColors.onCard,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The English name and the raw code are always shown here, even when the title already
            // uses the English name.
            Text("${lang.name} · ${lang.code}$bridged", color = NorletiaColors.onCardMuted, fontSize = 12.sp, maxLines = 1)
        }
        // The trailing code is shown uppercase, while the line above keeps the code's original
        // case.
        Text(lang.code.uppercase(), color = NorletiaColors.accent, fontSize = 12.sp)
    }
}

// ---------------------------------------------------------------------------
// Search engine picker
// ---------------------------------------------------------------------------

@Composable
fun EnginePickerDialog(selectedId: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The sort mode and the collapsed groups live in this preferences file. The sort falls back to
    // "popular" when nothing has been stored yet.
    val prefs = remember { context.getSharedPreferences("norletia_search_sources", Context.MODE_PRIVATE) }
    val queryS = remember { mutableStateOf("") }; var query by queryS
    // Persisted sort + per-group collapse.
    val sortS = remember { mutableStateOf(prefs.getString("sort", "popular") ?: "popular") }; var sort by sortS
    // toSet() gives the dialog its own copy rather than holding the set instance the preferences
    // returned.
    val collapsedS = remember { mutableStateOf(prefs.getStringSet("collapsed", emptySet())?.toSet() ?: emptySet()) }; var collapsed by collapsedS
    // Parent id of the open sub-engine submenu, or null for the main list.
    val subGroupS = remember { mutableStateOf<String?>(null) }; var subGroup by subGroupS
    // Whether the full list is shown.
    val showFullS = remember { mutableStateOf(false) }; var showFull by showFullS
    // Groups expanded in place via "More ▾".
    val expandedS = remember { mutableStateOf(setOf<String>()) }; var expanded by expandedS
    // Engine whose blurb popup is open; the pick is committed only on Select.
    val blurbEngineS = remember { mutableStateOf<SearchEngine?>(null) }; var blurbEngine by blurbEngineS
    // The blurb popup is drawn outside the Card, so it can appear over either the main list or a
    // submenu. Back only closes the popup and leaves the current pick unchanged.
    blurbEngine?.let { pending ->
        AlertDialog(
            onDismissRequest = { blurbEngine = null },
            confirmButton = { TextButton(onClick = { blurbEngine = null; onSelect(pending.id); onDismiss() }) { Text("Select", fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { blurbEngine = null }) { Text("Back") } },
            title = { Text(pending.name) },
            text = { Text(EngineBlurbs.of(pending)) },
        )
    }
    // Updates the state and persists it together, so a reopened dialog starts with the last sort
    // mode.
    fun setSort(mode: String) {
        sort = mode
        prefs.edit().putString("sort", mode).apply()
    }
    fun toggleGroup(id: String) {
        // Builds a new set instead of mutating the old one, so the state assignment is seen as a
        // change and triggers recomposition.
        collapsed = if (collapsed.contains(id)) collapsed - id else collapsed + id
        // apply() writes in the background. The in-memory state above is already updated, so the
        // UI does not wait on disk.
        prefs.edit().putStringSet("collapsed", collapsed).apply()
    }
    // An engine also matches when one of its sub-engines does.
    fun matches(e: SearchEngine) = query.isBlank() || e.name.contains(query, ignoreCase = true) || e.id.contains(query, ignoreCase = true) ||
        SearchEngines.childrenOf(e.id).any { it.name.contains(query, ignoreCase = true) || it.id.contains(query, ignoreCase = true) }
    // Dismissing with a submenu open returns to the main list first.
    Dialog(onDismissRequest = { if (subGroup != null) subGroup = null else onDismiss() }) {
        Card(
            modifier = Modifier.fillMaxWidth().height(560.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = NorletiaColors.card),
        ) {
        if (subGroup != null) {
            // A pick here both selects and closes the whole picker. The query state is shared with
            // the main list, so the filter text carries over in both directions.
            EnginePickerContent(
                submenuParentId = subGroupS,
                selectedId = selectedId,
                filter = queryS,
                onSelect = onSelect,
                onDismiss = onDismiss,
                blurb = blurbEngineS,
                full = showFullS, ctx = context, sortMode = sortS, sp = prefs, collapsed = collapsedS, expanded = expandedS,
            )
        } else {
            // Here onSelect and onDismiss are passed separately, so closing after a pick is left
            // to the list content.
            EnginePickerContent(
                selectedId = selectedId,
                onSelect = onSelect,
                onDismiss = onDismiss,
                submenuParentId = subGroupS,
                filter = queryS,
                sortMode = sortS, sp = prefs,
                collapsed = collapsedS,
                full = showFullS,
                expanded = expandedS,
                blurb = blurbEngineS,
                ctx = context,
            )
        }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EngineRow(eng: SearchEngine, selected: Boolean, onClick: () -> Unit, subtitle: String? = null, onLongClick: (() -> Unit)? = null, more: (() -> Unit)? = null, moreOpen: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) NorletiaColors.teal.copy(alpha = 0.12f) else Color.Transparent)
            // Long-press, when given, opens the blurb popup; a plain click selects.
            .let { if (onLongClick != null) it.combinedClickable(onClick = onClick, onLongClick = onLongClick) else it.clickable(onClick = onClick) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EngineIcon(eng, 28.dp, 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(eng.name, color = NorletiaColors.onCard, fontWeight = FontWeight.Medium)
            // An explicit subtitle always wins. Without one, only the "norletia" engine gets a
            // default line, and every other row shows just its name.
            val line = subtitle ?: if (eng.id == "norletia") "All · Images · Videos · Shop" else null
            if (line != null) Text(line, color = NorletiaColors.teal, fontSize = 11.sp)
        }
        // "More ▾" / "Less ▴" toggle for the group's in-place expansion.
        more?.let { go ->
            Text(
                text = if (moreOpen) "Less ▴" else "More ▾",
                color = NorletiaColors.teal,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = go)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // Group headers with sub-engines show a submenu arrow.
        if (SearchEngines.hasChildren(eng.id) && subtitle != null) {
            // The arrow needs both children and a subtitle, so the same engine shown without a
            // subtitle gets no arrow.
            Text("›", color = NorletiaColors.onCardMuted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The check mark is added after the More toggle and the arrow, so it always ends the row.
        if (selected) Text("✓", color = NorletiaColors.teal, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    // Text colors use the fixed on-search-bar tokens rather than the theme's onCard.
    focusedTextColor = NorletiaColors.onSearchField,
    unfocusedTextColor = NorletiaColors.onSearchField,
    disabledTextColor = NorletiaColors.onSearchField,
    focusedContainerColor = NorletiaColors.searchBar,
    unfocusedContainerColor = NorletiaColors.searchBar,
    focusedBorderColor = NorletiaColors.teal,
    unfocusedBorderColor = NorletiaColors.cardBorder,
    cursorColor = Color(0xFF00897B),
    focusedLeadingIconColor = NorletiaColors.onSearchField,
    unfocusedLeadingIconColor = NorletiaColors.onSearchHint,
    focusedPlaceholderColor = NorletiaColors.onSearchHint,
    unfocusedPlaceholderColor = NorletiaColors.onSearchHint,
)

@Composable
fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 8.dp), color = NorletiaColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Page language chip: shows the active language (globe + 3-letter code) and opens the
 * language picker.
 */
@Composable
fun InlineLanguageChip(code: String, onOpenPicker: () -> Unit, modifier: Modifier = Modifier) {
    // Teal slab with a translucent white hairline border.
    Box(
        modifier = modifier
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(NorletiaColors.teal)
            .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .clickable(onClick = onOpenPicker)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Globe left of the 3-letter code.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Public, contentDescription = "Language", modifier = Modifier.size(12.dp), tint = Color.White)
            Spacer(Modifier.width(3.dp))
            // Longer codes are cut to three characters. For example, "zh-tw" shows as "ZH-".
            Text(code.uppercase().take(3), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 9.sp, maxLines = 1)
        }
    }
}

@Composable
fun DraggableLanguageChip(code: String, onOpenPicker: () -> Unit, initialOffsetX: Float = 12f, initialOffsetY: Float = 120f, modifier: Modifier = Modifier) {
    // The offsets are currently unused; the chip is laid out like the inline chip.
    InlineLanguageChip(code, onOpenPicker, modifier)
}

// Loading-bar ramp: red → orange → green as the fraction grows.
fun progressColor(fraction: Float): Color {
    val red = Color(0xFFE53935)
    val orange = Color(0xFFFB8C00)
    val green = Color(0xFF2E7D32)
    // Clamps values outside 0..1 so lerp never extrapolates past red or green.
    val t = fraction.coerceIn(0f, 1f)
    // The ramp splits at the midpoint, and each half is rescaled to 0..1 for lerp. For example,
    // 0.25 is halfway from red to orange, 0.5 is exactly orange, and 0.75 is halfway from orange
    // to green.
    return if (t < 0.5f) lerp(red, orange, t / 0.5f) else lerp(orange, green, (t - 0.5f) / 0.5f)
}

/**
 * Top page-progress bar. [progress] is 0..100; the fill runs red → orange → green as it climbs.
 */
@Composable
fun PageProgressBar(progress: Int, loading: Boolean, modifier: Modifier = Modifier) {
    var active by remember { mutableStateOf(false) }   // bar in the tree
    var finishing by remember { mutableStateOf(false) } // snapping to 100 before hiding
    // Keyed on loading, so a new load during the 350 ms hold cancels the running effect before it
    // reaches active = false. The bar then stays in the tree and resumes at the new progress
    // instead of flickering out and back in.
    LaunchedEffect(loading) {
        if (loading) {
            finishing = false
            active = true
        } else if (active) {
            // Finished: snap the fill to 100%, hold, then fade out.
            finishing = true
            // Holds the full bar long enough for the 220 ms fill tween to reach 100% before the
            // fade-out starts.
            delay(350)
            active = false
        }
    }
    // At least 3% is shown so a just-started load is visible.
    val target = if (finishing) 1f else (progress / 100f).coerceIn(0.03f, 1f)
    val fraction by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 220),
        label = "prog",
    )
    // Quick fade-in while active, slower fade-out once finished.
    val alpha by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = if (active) tween(durationMillis = 120) else tween(durationMillis = 450),
        label = "progA",
    )
    // The fill is removed once it is effectively invisible.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The alpha tween only approaches 0, so a small threshold is used to drop the fill. This
        // also removes it entirely before the first load, while alpha is still 0.
        if (alpha > 0.01f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = fraction)
                    .fillMaxHeight()
                    .graphicsLayer { this.alpha = alpha }
                    .background(
                        progressColor(fraction),
                        RoundedCornerShape(topStart = 0.dp, topEnd = 2.dp, bottomStart = 0.dp, bottomEnd = 2.dp),
                    ),
            )
        }
    }
}
