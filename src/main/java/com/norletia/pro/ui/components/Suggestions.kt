/*
 * Shows address-bar suggestions as a rounded list in one of two hosts. SuggestionPopup reads
 * BrowserUiState and sends picks, inserts, removals and dismissals to BrowserViewModel through
 * SuggestionPopupView. SuggestionPopupView draws a non-focusable Popup placed by a
 * BelowAnchorFullWidth positioner, which gets the nav-bar inset and reports a height cap back into
 * Compose state. SuggestionOverlay draws in place inside a full-size Box and uses SuggestAnchor
 * for visibility, position and height, with a tap-catching layer beneath the panel. Both hosts
 * build de-duplicated LazyColumn keys the same way, and both render every item with SuggestionRow,
 * which formats its text with boldTail and suggestionDomain.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NorthWest
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.Suggest
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.browser.removeSuggestion
import com.norletia.pro.browser.pickSuggestion
import com.norletia.pro.browser.insertSuggestion
import com.norletia.pro.browser.clearSuggestions

/** Host of [url] without scheme, path, query and `www.`; [url] itself when that is blank. */
fun suggestionDomain(url: String): String {
    val host = url.substringAfter("://", url)
        .substringBefore('/')
        .substringBefore('?')
        .removePrefix("www.")
    // A url such as "/path" gives an empty host after substringBefore('/'), so the original url is
    // returned instead.
    return if (host.isNotBlank()) host else url
}

/** Splits [text] into the typed prefix (case-insensitive match) and the completion after it. */
fun boldTail(text: String, typed: String): Pair<String, String> {
    // Typed text is trimmed, so a trailing space still matches. With text "Kotlin docs" and typed
    // "kot ", t is "kot" and the result is ("Kot", "lin docs"). The head is cut from text, so the
    // suggestion's own casing is shown.
    val t = typed.trim()
    // When typed is blank or is not a prefix, the head is empty and the whole text counts as the
    // completion.
    return if (t.isNotEmpty() && text.startsWith(t, ignoreCase = true)) {
        text.substring(0, t.length) to text.substring(t.length)
    } else {
        "" to text
    }
}

/**
 * Adapts ViewModel state to SuggestionPopupView. The row is treated as incognito only when the
 * active tab is found and is incognito; if no tab matches, the value is false.
 */
@Composable
fun SuggestionPopup(
    state: BrowserUiState,
    vm: BrowserViewModel,
    anchorWidthPx: Int,
    anchorHeightPx: Int,
) {
    SuggestionPopupView(
        list = state.suggestions,
        typed = state.addressText,
        incognito = state.tabs.find { it.id == state.activeTabId }?.isIncognito == true,
        anchorWidthPx = anchorWidthPx,
        onPick = { vm.pickSuggestion(it) },
        onInsert = { vm.insertSuggestion(it) },
        onDismiss = { vm.clearSuggestions() },
        onRemove = { vm.removeSuggestion(it) },
    )
}

/* ── Pure, preview-able views (no ViewModel) ── */

@Composable
fun SuggestionPopupView(
    list: List<Suggest.Item>,
    typed: String,
    incognito: Boolean,
    anchorWidthPx: Int,
    onPick: (Suggest.Item) -> Unit,
    onInsert: (Suggest.Item) -> Unit,
    onDismiss: () -> Unit,
    onRemove: ((Suggest.Item) -> Unit)? = null,
) {
    // Popup width is the screen width minus 12dp on each side, but never narrower than the anchor.
    // On a 360dp screen this is 336dp. An anchor of 400px at density 1 widens it to 400dp.
    val density = LocalDensity.current
    val conf = LocalConfiguration.current
    val edgeMargin = 12.dp
    val popupWidth = (conf.screenWidthDp.dp - edgeMargin * 2)
        .coerceAtLeast(with(density) { anchorWidthPx.toDp() })
    // The positioner is remembered per density, so one instance survives recompositions. Its
    // mutable fields are refreshed below on every composition.
    val positioner = remember(density) {
        BelowAnchorFullWidth(
            with(density) { edgeMargin.roundToPx() },
            with(density) { 4.dp.roundToPx() },
        )
    }
    // The bottom navigation-bar inset in pixels is handed to the positioner on each composition.
    positioner.navBottomPx = WindowInsets.navigationBars.getBottom(density)
    var maxHPx by remember { mutableIntStateOf(Int.MAX_VALUE) }
    // The callback writes state only when the value changes, so repeated reports of the same
    // height cause no recomposition.
    positioner.onMaxHeight = { if (it != maxHPx) maxHPx = it }
    val capDp = if (maxHPx == Int.MAX_VALUE) Dp.Infinity else with(density) { maxHPx.toDp() }

    // With focusable false, the popup does not take focus from the address field. With
    // dismissOnClickOutside false, outside taps do not dismiss it.
    Popup(
        popupPositionProvider = positioner,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
    ) {
        val popupView = LocalView.current
        // When the popup's content leaves composition, onDismiss runs. In the SuggestionPopup case
        // this clears the ViewModel's suggestions.
        DisposableEffect(popupView) { onDispose { onDismiss() } }
        // An empty list draws nothing, but the Popup and its dispose hook stay in composition.
        if (list.isEmpty()) return@Popup
        // Duplicate keys would crash LazyColumn, so repeats get their index appended.
        val keys = remember(list) {
            val seen = HashSet<String>()
            // Keys are made for each position. For keys ["a", "b", "a"] the result is ["a", "b",
            // "a#2"]. The list is recomputed only when list changes.
            list.mapIndexed { i, it -> if (seen.add(it.key)) it.key else "${it.key}#$i" }
        }
        LazyColumn(
            modifier = Modifier
                .width(popupWidth)
                .heightIn(max = capDp)
                .shadow(10.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFFDFEFF))
                .border(0.6.dp, Color(0x22000000), RoundedCornerShape(16.dp)),
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // Items are indexed, and each index looks up its stable key built above.
            items(list.size, key = { keys[it] }) { i ->
                SuggestionRow(list[i], typed, incognito, onPick, onInsert, onRemove)
            }
        }
    }
}

/** One suggestion: icon or image, text with the completion highlighted, insert and optional remove actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SuggestionRow(
    item: Suggest.Item,
    typed: String,
    incognito: Boolean,
    onPick: (Suggest.Item) -> Unit,
    onInsert: (Suggest.Item) -> Unit,
    onRemove: ((Suggest.Item) -> Unit)? = null,
) {
    // Only PAST and FREQ items count as personal. They get long-press removal and a remove button,
    // but only when onRemove is given.
    val personal = item.kind == Suggest.Kind.PAST || item.kind == Suggest.Kind.FREQ
    // Personal items use combinedClickable, so a long press removes and a tap picks. All other
    // rows only pick.
    val click = if (personal && onRemove != null) {
        Modifier.combinedClickable(
            onLongClickLabel = "Remove",
            onLongClick = { onRemove(item) },
            onClick = { onPick(item) },
        )
    } else {
        Modifier.clickable { onPick(item) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(click)
            .testTag(if (personal) "sugg_personal" else "sugg_row")
            .padding(start = 12.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Site-like kinds try a favicon and show their subtitle in blue. FREQ is both site-like
        // and personal.
        val siteLike = item.kind == Suggest.Kind.SITE || item.kind == Suggest.Kind.TOP ||
            item.kind == Suggest.Kind.HISTORY || item.kind == Suggest.Kind.BOOKMARK ||
            item.kind == Suggest.Kind.FREQ
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF1F4F9)),
            contentAlignment = Alignment.Center,
        ) {
            // Remote images are not loaded in incognito tabs.
            if (item.kind == Suggest.Kind.ENTITY && item.image.isNotBlank() && !incognito) {
                // An entity image fills the 28dp box and is cropped.
                AsyncImage(
                    model = item.image,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Crop,
                )
            } else if (siteLike && item.url.isNotBlank() && !incognito) {
                // A favicon is loaded at 18dp from the URL that Suggest.faviconUrl derives from
                // the item's url.
                AsyncImage(
                    model = Suggest.faviconUrl(item.url),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            } else {
                // This is the fallback when no image applies. In incognito, site-like items also
                // land here. Any kind not listed, such as QUERY, gets the search icon.
                val (icon, tint) = when (item.kind) {
                    Suggest.Kind.HISTORY, Suggest.Kind.TOP, Suggest.Kind.PAST, Suggest.Kind.FREQ ->
                        Icons.Default.History to Color(0xFF6A4BC4)
                    Suggest.Kind.BOOKMARK -> Icons.Default.Star to Color(0xFFB7791F)
                    Suggest.Kind.SITE -> Icons.Default.Public to Color(0xFF1565C0)
                    else -> Icons.Default.Search to Color(0xFF1565C0)
                }
                Icon(icon, null, Modifier.size(18.dp), tint)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 7.dp),
        ) {
            // The typed head stays in the default style, and the weight below applies only to the
            // completion.
            val (head, tail) = boldTail(item.text, typed)
            Text(
                buildAnnotatedString {
                    append(head)
                    pushStyle(
                        SpanStyle(
                            fontWeight = if (item.kind != Suggest.Kind.QUERY && item.kind != Suggest.Kind.ENTITY) {
                                FontWeight.Normal
                            } else {
                                FontWeight.SemiBold
                            },
                        ),
                    )
                    append(tail)
                    // pop closes the span, so the style covers only the tail.
                    pop()
                },
                color = Color(0xFF0A1F3D),
                fontSize = 14.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An explicit subtitle wins. Otherwise the url's domain is shown, but only if the url
            // differs from the text. If neither applies, no second line is drawn.
            val subtitle = when {
                item.subtitle.isNotBlank() -> item.subtitle
                item.url.isNotBlank() && item.url != item.text -> suggestionDomain(item.url)
                else -> ""
            }
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = Color(if (siteLike) 0xFF1A73E8 else 0xFF4F5D6E),
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The insert button calls onInsert rather than onPick. In the popup host this goes to
        // vm.insertSuggestion.
        IconButton(
            onClick = { onInsert(item) },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(Icons.Default.NorthWest, "Insert", Modifier.size(16.dp), Color(0xFF555A66))
        }
        // The remove button follows the same personal-and-onRemove rule as the long press.
        if (personal && onRemove != null) {
            IconButton(
                onClick = { onRemove(item) },
                modifier = Modifier.size(40.dp).testTag("sugg_remove"),
            ) {
                Icon(Icons.Default.Close, "Remove", Modifier.size(16.dp), Color(0xFF555A66))
            }
        }
    }
}

/** Docked dropdown below the address-bar anchor: rounded panel with a header and rows; taps below it dismiss. */
@Composable
fun SuggestionOverlay(
    list: List<Suggest.Item>,
    typed: String,
    incognito: Boolean,
    onPick: (Suggest.Item) -> Unit,
    onInsert: (Suggest.Item) -> Unit,
    onDismiss: () -> Unit,
    onRemove: ((Suggest.Item) -> Unit)? = null,
) {
    // SuggestAnchor.bounds is read once per composition and used for both the visibility check and
    // placement.
    val bounds = SuggestAnchor.bounds
    val density = LocalDensity.current
    // hostTop and hostH are this Box's root position and height from the last layout. hostH stays
    // 0 until the first layout, so the panel is held back until the host has been measured.
    var hostTop by remember { mutableFloatStateOf(0f) }
    var hostH by remember { mutableIntStateOf(0) }
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    val focusManager = LocalFocusManager.current
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                hostTop = it.positionInRoot().y
                hostH = it.size.height
            },
    ) {
        // The panel draws only when SuggestAnchor.visible accepts the focus flag, item count and
        // bounds, the host is measured, and the close button has not set hiddenForSession.
        if (SuggestAnchor.visible(SuggestAnchor.focused, list.size, bounds) &&
            hostH != 0 && !SuggestAnchor.hiddenForSession
        ) {
            val gap = 4.dp
            val gapPx = with(density) { gap.roundToPx() }
            val marginPx = with(density) { 12.dp.roundToPx() }
            // place takes the anchor's bottom, the host's top and height, the nav inset and the
            // gap. Its y shifts both the tap layer and the panel, and its maxHeight feeds capped.
            val p = SuggestAnchor.place(bounds!!.bottom, hostTop, hostH, navBottom, gapPx)
            // A full-size layer starts at the panel's y. A tap on it clears focus first and then
            // calls onDismiss. The panel is drawn later, so it sits above this layer.
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(0, p.y) }
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = {
                            focusManager.clearFocus()
                            onDismiss()
                        })
                    },
            )
            // Duplicate keys would crash LazyColumn, so repeats get their index appended.
            val keys = remember(list) {
                val seen = HashSet<String>()
                list.mapIndexed { i, it -> if (seen.add(it.key)) it.key else "${it.key}#$i" }
            }
            // capped is given pixel values and the density factor, and its result is turned into
            // dp for the height limit.
            val capped = SuggestAnchor.capped(p.maxHeight, hostH, density.density)
            // The 12dp x offset matches the width of the screen minus 24dp, so the panel is
            // centred. An empty tap handler on the panel takes in-panel taps, so they do not reach
            // the dismiss layer.
            Column(
                modifier = Modifier
                    .offset { IntOffset(marginPx, p.y) }
                    .width(LocalConfiguration.current.screenWidthDp.dp - 24.dp)
                    .heightIn(max = with(density) { capped.toDp() })
                    .testTag("norletia_suggestions")
                    .shadow(10.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFFDFEFF))
                    .border(0.6.dp, Color(0x22000000), RoundedCornerShape(16.dp))
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Suggestions",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF7A8796),
                        fontSize = 11.sp,
                    )
                    // Close sets only the session flag and does not call onDismiss. The panel
                    // stays hidden until something resets the flag.
                    IconButton(
                        onClick = { SuggestAnchor.hiddenForSession = true },
                        modifier = Modifier.size(34.dp).testTag("suggestions_close"),
                    ) {
                        Icon(Icons.Default.Close, "Hide suggestions", Modifier.size(16.dp), Color(0xFF555A66))
                    }
                }
                // Bottom padding equal to the gap leaves space under the last row.
                LazyColumn(
                    Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = gap),
                ) {
                    // Rows are keyed by the de-duplicated keys and drawn with the same
                    // SuggestionRow as the popup.
                    items(list.size, key = { keys[it] }) { i ->
                        SuggestionRow(list[i], typed, incognito, onPick, onInsert, onRemove)
                    }
                }
            }
        }
    }
}
