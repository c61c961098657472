/*
 * Builds the browser's top bar and tab switcher and routes voice input and dropped files to the
 * active page. startVoice sends each recognised phrase to the view model, either as a voice
 * command or as an address to submit. send turns a drop point into CSS coordinates inside the
 * active WebView and hands the items to FileDrop in a coroutine. BrowserChrome keeps a local
 * TextFieldValue that is re-synced from state.addressText on every recomposition, and pushes each
 * edit back through updateAddress. It also reports focus and geometry to the InputGuard and
 * SuggestAnchor singletons. TabSwitcherDialog filters state.tabs by the selected group, a search
 * query and optional site grouping, and every action goes through the view model.
 */
package com.norletia.pro.ui.navigation

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.webViews
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.GlossTone
import com.norletia.pro.ui.theme.glossSurface
import com.norletia.pro.voice.SpeechToText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.norletia.pro.R
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.tor.TorDot
import com.norletia.pro.ui.components.EngineIcon
import com.norletia.pro.ui.components.InlineAutocomplete
import com.norletia.pro.ui.components.SearchChips
import com.norletia.pro.ui.components.fieldColors
import com.norletia.pro.ui.components.doubleTapClear
import com.norletia.pro.ui.theme.Frost
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import com.norletia.pro.nextgen.SmartTabs
import com.norletia.pro.tor.Tor
import com.norletia.pro.tor.TorGroup
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Glass
import com.norletia.pro.browser.updateAddress
import com.norletia.pro.browser.toggleTabSwitcher
import com.norletia.pro.browser.submitAddressOrSearch
import com.norletia.pro.browser.onOmniboxFocus
import com.norletia.pro.browser.clearSuggestions
import com.norletia.pro.browser.newTorrent
import com.norletia.pro.browser.newTor
import com.norletia.pro.browser.newTabInGroup
import com.norletia.pro.browser.handleVoiceCommand
import com.norletia.pro.browser.addBookmark

/**
 * Starts one recognition session in the current UI language. Each result is offered to
 * handleVoiceCommand first, and only phrases it declines are treated as an address or search.
 * Recognition errors go to softStatus.
 */
private fun startVoice(
    speech: SpeechToText?,
    uiState: State<BrowserUiState>,
    viewModel: BrowserViewModel,
) {
    // With no recogniser this returns without a message, so the voice button does nothing.
    if (speech == null) return
    // The language code is read once, when the session starts; a language change during listening
    // does not affect it.
    speech.start(
        uiState.value.languageCode,
        onResult = { said ->
            val handledAsCommand = viewModel.handleVoiceCommand(said)
            if (!handledAsCommand) {
                // The spoken phrase is written into the address first and then submitted, with the
                // phrase passed explicitly to both calls.
                viewModel.updateAddress(said)
                viewModel.submitAddressOrSearch(said)
            }
        },
        onError = { reason -> viewModel.softStatus(reason) },
    )
}

/** Helper: perform delivery of dropped/picked items to the active webpage input. */
internal fun send(
    viewModel: BrowserViewModel,
    rootView: View,
    scope: CoroutineScope,
    uiState: State<BrowserUiState>,
    ctx: Context,
    items: List<FileDrop.Item>,
    px: Float?,
    py: Float?,
) {
    // Reads the state once, so the tab id and the showHome check come from the same snapshot.
    val state = uiState.value
    // peek returns the WebView for the active tab, or null when that tab has none.
    val wv = viewModel.webViews.peek(state.activeTabId)
    // Nothing can be delivered without a page: a missing WebView or the home screen gives a toast
    // and no delivery.
    if (wv == null || state.showHome) {
        viewModel.toast("Open a page with an upload field first")
        return
    }
    // getLocationInWindow fills [x, y] with the view's top-left corner in window pixels; the root
    // view's corner is read the same way, so both share one frame.
    val wl = IntArray(2)
    wv.getLocationInWindow(wl)
    val rl = IntArray(2)
    rootView.getLocationInWindow(rl)
    // The WebView's current zoom scale is passed to toCss along with the WebView origin.
    val scale = wv.getScale()
    // Default to the centre of the WebView if no touch point was supplied.
    val rx = (px ?: (wl[0] - rl[0] + wv.width / 2f)) + rl[0]
    val ry = (py ?: (wl[1] - rl[1] + wv.height / 2f)) + rl[1]
    // toCss receives the window point, the WebView's window origin and the scale, and returns the
    // page coordinates the items are aimed at.
    val (cx, cy) = FileDrop.toCss(rx, ry, wl[0], wl[1], scale)
    // The label is the file name for a single item, otherwise a count such as "3 items"; it
    // prefixes every toast below.
    val label = if (items.size == 1) items[0].name else "${items.size} items"
    viewModel.toast("Sending $label…")
    // Delivery runs on the caller's scope, so send returns at once. Each status that deliverAll
    // passes to the callback appears as a toast of the form "label: status".
    scope.launch {
        FileDrop.deliverAll(ctx, wv, items, cx, cy) { status ->
            viewModel.toast("$label: $status")
        }
    }
}

@Composable
private fun MetalActionPill(label: String, icon: ImageVector, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val pal = ActiveTrendingTheme.palette
    Row(
        modifier = Modifier
            .glossSurface(shape, GlossTone.Glass, 4.dp, pal.bright.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = NorletiaColors.onCard)
        Spacer(Modifier.width(5.dp))
        Text(
            label,
            color = NorletiaColors.onCard,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Draws the omnibox row and the bookmark button from a BrowserUiState snapshot. Every edit is sent
 * to the model, and only transient UI state is held locally: the field value, focus, size and a
 * pending focus request.
 */
@Composable internal fun BrowserChrome(
    model: BrowserViewModel,
    state: BrowserUiState,
) {
    // Null when no tab matches activeTabId; the Tor badge below then stays hidden.
    val active = state.tabs.firstOrNull { it.id == state.activeTabId }
    // The engine supplies both the placeholder text and the leading icon.
    val engine = SearchEngines.byId(state.searchEngineId)

    // A vertical frost gradient from a light 0.06 tint to a stronger 0.20 tint, with a 1 dp
    // gradient border on a rectangle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Frost.tint(ActiveTrendingTheme.palette, 0.06f).copy(alpha = 0.92f),
                        Frost.tint(ActiveTrendingTheme.palette, 0.20f).copy(alpha = 0.88f),
                    ),
                ),
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(
                        Frost.border,
                        ActiveTrendingTheme.palette.deep.copy(alpha = 0.16f),
                    ),
                ),
                shape = RectangleShape,
            ),
    ) {
        // Order: a 4 dp spacer, the omnibox box weighted to fill the rest of the width, then the
        // bookmark button.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(4.dp))

            // ── Omnibox ──────────────────────────────────────────
            Box(Modifier.weight(1f).onGloballyPositioned(BrowserChromeSetSuggestAnchorBounds), contentAlignment = Alignment.TopStart) {
            // Recreate the omnibox state whenever the view model bumps its revision.
            key(state.omniboxRev) {
            // A cursor-tracking TextFieldValue lets the field show an inline
            // autocomplete tail after the caret (InlineAutocomplete).
            val raw = if (state.addressText.equals("about:blank", true) ||
                state.addressText.startsWith("data:text/html", true)
            ) "" else state.addressText
            // Remembered inside key(omniboxRev), so a new revision throws away the old value and
            // selection and starts again with the caret at the end.
            var field by remember {
                mutableStateOf(TextFieldValue(raw, TextRange(raw.length)))
            }
            // Re-sync text from the view model when it differs from the field.
            if (field.text != raw) {
                // Runs during composition whenever the model's text differs from the field,
                // replacing the text and moving the caret to the end. Edits that the model stores
                // unchanged match raw and leave the user's caret alone. "about:blank" and
                // "data:text/html…" addresses show as an empty field.
                field = TextFieldValue(raw, TextRange(raw.length))
            }
            var fieldWidth by remember { mutableStateOf(0) }
            var fieldHeight by remember { mutableStateOf(0) }
            // Whether the omnibox currently holds keyboard focus.
            var omniFocused by remember { mutableStateOf(false) }
            // Focus requester for the omnibox TextField so the search chips
            // can re-focus it after blanking the text.
            val focusRequester = remember { FocusRequester() }
            // Setting this to true asks for omnibox focus through the LaunchedEffect below; the
            // chip callbacks use it after changing the text.
            var wantFocus by remember { mutableStateOf(false) }
            // The effect restarts each time wantFocus changes. Resetting it to false also restarts
            // it, but the if makes that pass do nothing.
            LaunchedEffect(wantFocus) {
                if (wantFocus) {
                    // The 30 ms wait lets the recomposition triggered by the address change finish
                    // before focus is requested.
                    kotlinx.coroutines.delay(30L)
                    // requestFocus throws when the requester is not attached to a focusable node,
                    // so failures are swallowed here rather than crashing.
                    runCatching { focusRequester.requestFocus() }
                    // Resetting the flag lets a later true value start the effect again.
                    wantFocus = false
                }
            }

            // Value shown in the omnibox field.
            val displayText = field

            // Only render the inline autocomplete tail while focused, with the
            // caret collapsed at the end of the text and a suffix available.
            val transformation: VisualTransformation =
                if (omniFocused &&
                    field.selection.collapsed &&
                    field.selection.end == field.text.length &&
                    state.inlineSuffix.isNotEmpty()
                ) InlineAutocomplete(state.inlineSuffix)
                else VisualTransformation.None

            // Each change goes through InlineAccept.onChange together with the previous value, the
            // suffix and whether the tail was visible; the same four-part test is used for the
            // transformation above. A null result keeps the raw new value. The model is told only
            // when the text differs from raw, so caret or selection moves alone cause no
            // updateAddress call.
            OutlinedTextField(
                value = displayText,
                onValueChange = { newValue ->
                    val accepted =
                        com.norletia.pro.ui.components.InlineAccept.onChange(
                            old = field,
                            value = newValue,
                            suffix = state.inlineSuffix,
                            shown = omniFocused &&
                                field.selection.collapsed &&
                                field.selection.end == field.text.length &&
                                state.inlineSuffix.isNotEmpty(),
                        ) ?: newValue
                    field = accepted
                    if (accepted.text != raw) model.updateAddress(accepted.text)
                },
                // Double-tap the focused, non-empty omnibox to clear it.
                modifier = Modifier
                    .doubleTapClear(
                        enabled = { omniFocused && field.text.isNotEmpty() },
                        onClear = {
                            field = TextFieldValue("")
                            model.updateAddress("")
                            model.clearSuggestions()
                        },
                    )
                    .fillMaxWidth()
                    .height(52.dp)
                    .focusRequester(focusRequester)
                    .testTag("omnibox")
                    .onSizeChanged { fieldWidth = it.width; fieldHeight = it.height }
                    .onFocusChanged {
                        // The previous focus is captured first so that onOmniboxFocus runs only
                        // when focus is gained, not on every repeated focused event.
                        val wasFocused = omniFocused
                        // Focus is mirrored into local state, InputGuard and SuggestAnchor in this
                        // order, before the model is notified.
                        omniFocused = it.isFocused
                        com.norletia.pro.browser.InputGuard.setAppFocused(it.isFocused)
                        com.norletia.pro.ui.components.SuggestAnchor.focused = it.isFocused
                        // Gaining focus calls onOmniboxFocus; losing it clears the suggestions.
                        if (it.isFocused && !wasFocused) model.onOmniboxFocus()
                        else if (!it.isFocused) model.clearSuggestions()
                    }
                    .onGloballyPositioned { coords ->
                        val root = coords.positionInRoot()
                        // After each layout pass, the field's top in root coordinates and its
                        // pixel height go to SuggestAnchor.
                        com.norletia.pro.ui.components.SuggestAnchor.onFieldGeometry(
                            top = root.y,
                            height = coords.size.height.toFloat(),
                        )
                    },
                placeholder = {
                    Text(engine.name, color = Color(0xFF6B7C90), fontSize = 13.sp,
                        fontWeight = FontWeight.Light)
                },
                leadingIcon = {
                    Box(
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clickable(onClick = { model.clearSuggestions() }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 20 dp engine icon sits in the leading slot, and tapping it clears
                        // the suggestions.
                        EngineIcon(engine, size = 20.dp, corner = 5.dp)
                        // Only for a Tor tab, a TorDot badge is pinned 3 dp past the icon's
                        // bottom-end corner; requesting a new identity there also clears the
                        // suggestions.
                        if (active?.isTor == true) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .offset(x = 3.dp, y = 3.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { TorDot(onNewIdentity = { model.clearSuggestions() }) }
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                visualTransformation = transformation,
                colors = fieldColors(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onAny = { model.submitAddressOrSearch() }),
            )

            // Search chips for the current query, shown while the omnibox
            // is not focused and the address yields a query.
            val urlForChips: String? =
                if (omniFocused) null
                else SearchChips.queryOf(raw)
            // The chips appear only while the omnibox is unfocused and queryOf finds a query in
            // the displayed address; focusing the field hides them.
            if (urlForChips != null) {
                // Each of the three callbacks ends by setting wantFocus, except a non-blank pick,
                // which is submitted directly.
                com.norletia.pro.ui.components.SearchChipsBar(
                    query = urlForChips,
                    onSearch = { picked ->
                        // A non-blank pick is submitted; a blank one clears
                        // the address and re-focuses the omnibox.
                        if (picked.isNotBlank()) model.submitAddressOrSearch(picked)
                        else {
                            // A blank pick empties the address and then asks for focus through the
                            // delayed effect, so the user can type at once.
                            model.updateAddress("")
                            wantFocus = true
                        }
                    },
                    onClear = {
                        // Clear the address text and re-focus the omnibox.
                        model.updateAddress("")
                        wantFocus = true
                    },
                    onEditAll = {
                        // Put the bare query into the omnibox and re-focus it.
                        model.updateAddress(urlForChips)
                        wantFocus = true
                    },
                )
            }
            }
            }

            // ── Bookmark ─────────────────────────────────────────
            IconButton(onClick = { model.addBookmark() }) {
                // Tapping the filled-star button calls addBookmark with no arguments; the view
                // model decides what gets bookmarked.
                Image(
                    painter = painterResource(id = R.drawable.ic_star_filled),
                    contentDescription = stringResource(R.string.cd_bookmark),
                    modifier = Modifier.size(20.dp),
                )
            }
        }

    }
}

// Tab switcher: group selector, search field, filter chips and the tab list or grid,
// plus the confirmation dialog for closing all tabs of the selected group.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabSwitcherDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Local aliases for the TorGroup and Tor objects used throughout the dialog.
    val groupInfo = TorGroup
    val tor = Tor
    val ctx = LocalContext.current
    // Tor availability is checked on every composition with the current context.
    val torOk = tor.enabled(ctx)

    // Group 1 is never offered; group 3 only when Tor is enabled.
    val availableGroups = groupInfo.visibleGroups(state.safeMode)
        .filter { it != 1 && (it != 3 || torOk) }

    // Remembered once per dialog. The first group is derived from the active tab's incognito, Tor
    // and torrent flags and does not follow later tab switches.
    val mode: MutableIntState = remember {
        val active = state.tabs.firstOrNull { it.id == state.activeTabId }
        mutableIntStateOf(
            groupInfo.groupOf(
                active?.isIncognito == true,
                active?.isTor == true,
                active?.isTorrent == true,
            )
        )
    }
    // Falls back to group 0 when the selected group is not offered. For example, if mode is 3 and
    // Tor is disabled, 3 is filtered out above and mode becomes 0.
    if (mode.intValue !in availableGroups) mode.intValue = 0

    // All tabs of the selected group before the search or site grouping is applied. The header
    // count, the close-all dialog and the footer button all use this list.
    val grouped = state.tabs.filter { t ->
        groupInfo.groupOf(
            t.isIncognito,
            t.isTor,
            t.isTorrent
        ) == mode.intValue
    }

    // Accent colour that marks the selected group label, its underline and the active tab's
    // border.
    val purple = Color(0xFF9B8AFB)
    var query by remember { mutableStateOf("") }
    var groupedBySite by remember { mutableStateOf(false) }
    var reopenShowClosed by remember { mutableStateOf(false) }
    // Recomputed only when state.tabs changes; it drives the label and enabled state of the "Close
    // dups" chip.
    val duplicateCount = remember(state.tabs) { SmartTabs.duplicateIds(state.tabs).size }

    // The query filters only the selected group's tabs.
    val visibleByGroup = SmartTabs.search(grouped, query)

    // When grouping by site, the tabs are ordered site by site.
    val displayed = if (groupedBySite) {
        // groupBySite yields pairs whose second element is a tab list; flattening them keeps each
        // site's tabs next to each other.
        SmartTabs.groupBySite(visibleByGroup).flatMap { it.second }
    } else {
        visibleByGroup
    }

    var overflowOpen by remember { mutableStateOf(false) }
    var confirmCloseAll by remember { mutableStateOf(false) }
    // The confirmation uses grouped rather than displayed. With 5 tabs in the group and a query
    // that matches 2, it still says 5 and passes all 5 to closeAllInMode.
    if (confirmCloseAll) {
        AlertDialog(
            onDismissRequest = { confirmCloseAll = false },
            title = {
                Text(
                    "Close all ${groupInfo.LABELS[mode.intValue].lowercase()} tabs?",
                    color = Color(0xFF1B1F2A))
            },
            text = {
                Text(
                    "${grouped.size} tab(s) will be closed.", color = Color(0xFF4A5060),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    closeAllInMode(vm, grouped, mode)
                    confirmCloseAll = false
                }) { Text("Close all") }
            },
            dismissButton = {
                TextButton(onClick = { confirmCloseAll = false }) { Text("Cancel") }
            },
            containerColor = Glass.container,
        )
    }

    // The main dialog has no confirm button; dismissing it or tapping Close calls
    // toggleTabSwitcher(false).
    AlertDialog(
        onDismissRequest = { vm.toggleTabSwitcher(false) },

        shape = RoundedCornerShape(16.dp),
        confirmButton = {},
        containerColor = Frost.panel(),
        title = {
            Column {
                Row(
                    Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,

                    ) {
                    // Closes the switcher without changing the tab selection.
                    IconButton(onClick = {
                        vm.toggleTabSwitcher(false)
                    }) {
                        M3Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                    Spacer(Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // One column per offered group: its icon, its label with the count, and a
                        // 3 dp underline that is purple only for the selected group. Tapping a
                        // column selects that group.
                        availableGroups.forEach { g ->
                            Column(
                                Modifier
                                    .testTag("tabs_group_$g")
                                    .clickable(
                                        onClick = { mode.intValue = g })
                                    .padding(horizontal = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    groupInfo.ICONS[g],
                                    fontSize = 24.sp
                                )
                                // Counts all tabs in group g, whatever the search query.
                                val count = state.tabs.count { t ->
                                    groupInfo.groupOf(
                                        t.isIncognito,
                                        t.isTor,
                                        t.isTorrent
                                    ) == g
                                }
                                Text(
                                    "${groupInfo.LABELS[g]} $count",
                                    fontSize = 10.sp,
                                    color = if (mode.intValue == g)
                                        purple else Color(0xFF666666),

                                    )
                                // A transparent bar when unselected keeps all the columns the same
                                // height.
                                Box(
                                    Modifier
                                        .padding(top = 2.dp)
                                        .width(28.dp)
                                        .height(3.dp)
                                        .background(
                                            if (mode.intValue == g)
                                                purple else Color.Transparent,
                                        ),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.weight(1f))

                    // The Box anchors the dropdown to the overflow button.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { overflowOpen = true }) {
                            M3Icon(
                                Icons.Default.MoreVert,
                                contentDescription = "More",
                                tint = Color(0xFFCBC1CE),
                            )
                        }
                        SolidDropdownMenu(
                            expanded = overflowOpen, onDismissRequest = { overflowOpen = false },
                        ) {
                            // The new tab copies the incognito flag of state.tab, and the switcher
                            // then closes.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (state.tab.isIncognito) "New incognito tab"
                                        else "New tab",
                                    )
                                },
                                onClick = {
                                    overflowOpen = false
                                    vm.newTab(incognito = state.tab.isIncognito)
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            // Unlike the other menu items, this one leaves the switcher open after
                            // creating the Tor tab.
                            DropdownMenuItem(
                                text = { Text("New Tor tab") },
                                onClick = { overflowOpen = false; vm.newTor() },
                            )
                            DropdownMenuItem(
                                text = { Text("New Torrent tab") },
                                onClick = {
                                    overflowOpen = false
                                    vm.newTorrent()
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            HorizontalDivider(color = Color(0xFF31313B))
                            // Disabled when there are no closed tabs; the label shows how many
                            // there are.
                            DropdownMenuItem(
                                text = { Text("Reopen ${state.closedTabs.size} closed") },
                                enabled = state.closedTabs.isNotEmpty(),
                                onClick = {
                                    overflowOpen = false
                                    vm.reopenClosedTab()
                                    vm.toggleTabSwitcher(false)
                                },
                            )
                            // Only opens the confirmation dialog; the tabs are closed from its
                            // confirm button.
                            DropdownMenuItem(
                                text = { Text("Close all tabs") },
                                onClick = { overflowOpen = false; confirmCloseAll = true },
                            )
                        }
                    }
                }

                // A summary such as "<label> tabs · 4"; group 3 adds a note about browsing through
                // Tor.
                Text(
                    "${groupInfo.LABELS[mode.intValue]} tabs · ${grouped.size}" +
                            if (mode.intValue == 3) " · any site, .onion too, via Tor" else "",
                    color = Color(0xFF888888),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 16.dp, bottom = 4.dp),
                )

                // Search box filters the tabs of the selected group.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    textStyle = TextStyle(color = Color(0xFF1B1F2A), fontSize = 13.sp),
                    placeholder = { Text("Search tabs") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),

                    keyboardActions = KeyboardActions(onAny = {}),
                )
                // Horizontally scrollable chips, so they do not wrap on narrow screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),

                    ) {
                    // Toggles the site grouping used to build displayed.
                    val  selected = groupedBySite
                    FilterChip(
                        selected = selected,
                        onClick = { groupedBySite = !groupedBySite },
                        label = { Text("Grouped") },
                    )
                    // An action chip that is never shown as selected and is enabled only when
                    // duplicates exist.
                    val  selected1 = false
                    FilterChip(
                        selected = selected1,
                        onClick = { vm.closeDuplicateTabs() },
                        label = {
                            Text(
                                "Close dups" +
                                        if (duplicateCount > 0) " ($duplicateCount)" else "",
                            )
                        },
                        enabled = duplicateCount > 0,
                    )
                    val  selected2 =false
                    // Closes every tab except vm.activeTabId, then closes the switcher.
                    FilterChip(
                        selected = selected2,
                        onClick = { vm.closeOtherTabs(vm.activeTabId)
                            vm.toggleTabSwitcher(false)
                        },
                        label = { Text("Close others") },
                    )
                    // Switches the body between the closed-tab list and the tab grid.
                    val selected3 = reopenShowClosed
                    FilterChip(
                        selected = selected3,
                        onClick = { reopenShowClosed = !reopenShowClosed },
                        label = { Text("Reopen (${state.closedTabs.size})") },
                    )
                }
            }
        },
        text = {
            Column(Modifier.height(400.dp)) {
                // Lists the titles of closed tabs; a tap calls reopenClosedTab and keeps the
                // switcher open.
                if (reopenShowClosed) {
                    LazyColumn(Modifier.weight(1f)) {
                        items(vm.closedTabs) { tab ->
                            Text(
                                tab.title,
                                color = Color(0xFF1B1F2A),
                                fontSize = 13.sp,
                                maxLines = 1,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.reopenClosedTab() }
                                    .padding(8.dp),
                            )
                        }
                    }
                } else {
                    // A two-column grid of the filtered, optionally grouped tabs, each with a
                    // title of up to two lines.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(displayed) { tab ->
                            val active = tab.id == state.activeTabId
                            // The active tab gets a 2 dp purple border; the other tabs get a 1 dp
                            // grey one.
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .border(
                                        if (active) 2.dp else 1.dp,
                                        if (active) purple else Color(0xFFDDDDDD),
                                        RoundedCornerShape(12.dp),
                                    )
                                    .clickable {
                                        // The tab is switched first, then the switcher closes.
                                        vm.switchTab(tab.id)
                                        vm.toggleTabSwitcher(false)
                                    }
                                    .padding(8.dp)
                            ) {
                                Text(
                                    tab.title,
                                    color = Color(0xFF1B1F2A),
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
                // Footer with close-all, a divider, and new-tab-in-group, spaced evenly.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .border(0.dp, Color.Transparent)
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Close all is offered only when the group has tabs. Otherwise a 1 dp spacer
                    // keeps three children, so SpaceEvenly places the other items the same way.
                    if (grouped.isNotEmpty()) {
                        TextButton(onClick = { confirmCloseAll = true }) { Text("Close all") }
                    } else {
                        Spacer(Modifier.width(1.dp))
                    }
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(18.dp)
                            .background(Color(0xFFDDDDDD))
                    )
                    // Opens a new tab in the selected group, labelled from LABELS (for example
                    // "New <label> tab"), then closes the switcher.
                    TextButton(onClick = {
                        vm.newTabInGroup(mode.intValue)
                        vm.toggleTabSwitcher(false)
                    }) {
                        Text("New ${TorGroup.LABELS[mode.intValue]} tab")
                    }
                }
            }
        },

        )
}
