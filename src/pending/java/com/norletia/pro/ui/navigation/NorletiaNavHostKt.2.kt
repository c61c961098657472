package com.norletia.pro.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.R
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.SearchEngines
import com.norletia.pro.tor.TorDot
import com.norletia.pro.ui.components.EngineIcon
import com.norletia.pro.ui.components.InlineAutocomplete
import com.norletia.pro.ui.components.SearchChips
import com.norletia.pro.ui.components.fieldColors
import com.norletia.pro.ui.components.doubleTapClear
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.Frost

/**
 * Top bar holding the omnibox and a bookmark button. It reads the active tab and the selected
 * search engine from the UI state.
 */
@Composable private fun BrowserChrome(
    model: BrowserViewModel,
    state: BrowserUiState,
) {
    // Null when no tab matches activeTabId; the Tor dot is then hidden.
    val active = state.tabs.firstOrNull { it.id == state.activeTabId }
    val engine = SearchEngines.byId(state.searchEngineId)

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
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(4.dp))

            // ── Omnibox ──────────────────────────────────────────
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Recreate the omnibox state whenever the view model bumps its revision.
            key(state.omniboxRev) {
            // A cursor-tracking TextFieldValue lets the field show an inline
            // autocomplete tail after the caret (InlineAutocomplete).
            val raw = if (state.addressText.equals("about:blank", true) ||
                state.addressText.startsWith("data:text/html", true)
            ) "" else state.addressText
            // Remembered inside key(state.omniboxRev), so a new revision discards this field, the
            // focus flags and the focus requester. The caret starts at the end: raw "abc" gives
            // TextRange(3).
            var field by remember {
                mutableStateOf(TextFieldValue(raw, TextRange(raw.length)))
            }
            // Re-sync text from the view model when it differs from the field.
            if (field.text != raw) {
                // This runs during composition and puts the caret at the end whenever the view
                // model's text differs. Typed text matches raw once the view model echoes it, so
                // the user's caret survives; text rewritten by the view model does not keep it.
                field = TextFieldValue(raw, TextRange(raw.length))
            }
            var fieldWidth by remember { mutableStateOf(0) }
            var fieldHeight by remember { mutableStateOf(0) }
            // Whether the omnibox currently holds keyboard focus.
            var omniFocused by remember { mutableStateOf(false) }
            // Focus requester for the omnibox TextField so the search chips
            // can re-focus it after blanking the text.
            val focusRequester = remember { FocusRequester() }
            var wantFocus by remember { mutableStateOf(false) }
            // Keyed on wantFocus, so the effect only reruns when the flag changes. Resetting it to
            // false afterwards is what lets a later `wantFocus = true` launch it again; if it
            // stayed true, repeated chip actions would never re-request focus.
            LaunchedEffect(wantFocus) {
                if (wantFocus) {
                    // The address update is issued just before the flag is set, so this 30 ms
                    // pause lets that recomposition happen before focus is requested.
                    kotlinx.coroutines.delay(30L)
                    // A failing requestFocus is swallowed here, so the flag is still reset.
                    runCatching { focusRequester.requestFocus() }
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

            // InlineAccept returning null means the raw edit is kept. Its focused condition
            // repeats the one that enables InlineAutocomplete, so both must change together. Only
            // text changes reach updateAddress; caret or selection moves stay local.
            OutlinedTextField(
                value = displayText,
                onValueChange = { newValue ->
                    val accepted =
                        com.norletia.pro.ui.components.InlineAccept.onChange(
                            old = field,
                            new = newValue,
                            inline = state.inlineSuffix,
                            focused = omniFocused &&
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
                        // Captured before overwriting so onOmniboxFocus only fires on an
                        // unfocused-to-focused transition, not on repeated focused callbacks.
                        // Losing focus always clears suggestions.
                        val wasFocused = omniFocused
                        omniFocused = it.isFocused
                        com.norletia.pro.browser.InputGuard.setAppFocused(it.isFocused)
                        com.norletia.pro.ui.components.SuggestAnchor.setFocused(it.isFocused)
                        if (it.isFocused && !wasFocused) model.onOmniboxFocus()
                        else if (!it.isFocused) model.clearSuggestions()
                    }
                    .onGloballyPositioned { coords ->
                        val root = coords.positionInRoot()
                        // Reports the field's top in root coordinates and its pixel height on
                        // every placement, not just on size changes.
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
                        // The engine drives both this icon and the placeholder text.
                        EngineIcon(engine, size = 20.dp, padding = 5.dp)
                        // The dot sits at the icon's bottom-end corner, pushed 3 dp outward. Like
                        // the icon itself, tapping it only clears suggestions.
                        if (active?.isTor == true) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .offset(x = 3.dp, y = 3.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { TorDot(onClick = { model.clearSuggestions() }) }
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
            // Chips only appear while the omnibox is unfocused, so focusing it hides them.
            // about:blank and data:text/html pages have an empty raw text here.
            if (urlForChips != null) {
                com.norletia.pro.ui.components.SearchChipsBar(
                    query = urlForChips,
                    onPick = { picked ->
                        // A non-blank pick is submitted; a blank one clears
                        // the address and re-focuses the omnibox.
                        if (picked.isNotBlank()) model.submitAddressOrSearch(picked)
                        else {
                            // Clearing the address also makes raw empty, which re-syncs the field
                            // to an empty value.
                            model.updateAddress("")
                            wantFocus = true
                        }
                    },
                    onClear = {
                        // Clear the address text and re-focus the omnibox.
                        model.updateAddress("")
                        wantFocus = true
                    },
                    onEdit = {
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
                // The bookmark button adds a bookmark via the view model and is shown whatever the
                // omnibox state.
                Image(
                    painter = painterResource(id = R.drawable.ic_star_filled),
                    contentDescription = stringResource(R.string.cd_bookmark),
                    modifier = Modifier.size(20.dp),
                )
            }
        }

    }
}
