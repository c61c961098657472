/*
 * Draws the floating search panel: a header with a close button, a text field tied to the shared
 * query, engine and language selectors, the user's remembered searches, up to six remote
 * suggestions and a row of open tabs. The caller owns all mutable state and passes it in as
 * MutableState holders. This code reads those holders and writes query.value when the user edits
 * or taps. Closing, cycling engine or language, submitting a search and switching tabs are all
 * handed to BrowserViewModel extension functions. Removing a remembered search goes to handlers
 * built from the item and removedRev.
 */
package com.norletia.pro.ui.components

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.Suggest
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.voice.SpeechToText
import com.norletia.pro.browser.closeSearchOverlay
import com.norletia.pro.browser.selectTab
import com.norletia.pro.browser.nextSearchEngine
import com.norletia.pro.browser.nextLanguage
import com.norletia.pro.browser.submitFloatingSearch

/**
 * The caller fills sugg and mine, and the field attaches focus so the caller can request it. The
 * displayed engine and lang are plain values, so the selectors show a new choice only after the
 * caller recomposes with new arguments.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FloatingSearchBoxContent(
    uiState: BrowserUiState,
    vm: BrowserViewModel,
    query: MutableState<String>,
    engine: String,
    lang: String,
    sugg: MutableState<List<String>>,
    mine: MutableState<List<Suggest.Item>>,
    removedRev: MutableState<Int>,
    focus: FocusRequester,
    submit: () -> Unit,
    speech: SpeechToText?,
    startVoice: () -> Unit,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    listening: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Search, null, Modifier.size(22.dp), tint = Color(0xFF3D7BFD))
            Spacer(Modifier.width(6.dp))
            Text("Search", Modifier.weight(1f), color = Color(0xFF1B1F2A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Closing goes through the view model only; the query and suggestion holders are left
            // untouched here.
            IconButton(onClick = { vm.closeSearchOverlay() }) { Icon(Icons.Default.Close, "close") }
        }
        // Controlled field backed by the persistent query; the caret is kept at the end when the query changes elsewhere.
        val fieldValue = remember { mutableStateOf(TextFieldValue(query.value, TextRange(query.value.length))) }
        // A local edit passes through setQuery, which writes both values, so the texts match and
        // this branch is skipped. It runs only when query changed elsewhere. For example, the
        // field holds "kot" and a tap on the suggestion "kotlin" sets query.value; on the next
        // recomposition "kot" != "kotlin", so the field is rebuilt from the new text.
        if (fieldValue.value.text != query.value) {
            fieldValue.value = CaretEnd.sync(fieldValue.value, query.value)
        }
        // The whole TextFieldValue is stored before the plain text is copied out. Keeping it keeps
        // the selection and IME composition the keyboard reported, which a rebuild from the string
        // alone would lose.
        val setQuery: (TextFieldValue) -> Unit = { v ->
            fieldValue.value = v
            query.value = v.text
        }
        // The result of VoiceRowContent is invoked at once inside the trailing-icon slot, so the
        // voice controls share submit with the keyboard. The IME shows a Search action, but both
        // Go and Search call submit, so either key submits.
        OutlinedTextField(value = fieldValue.value, onValueChange = setQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            placeholder = { Text("Search Google or type a URL") },
            trailingIcon = { VoiceRowContent(submit, speech, startVoice, micPermission, listening)() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onGo = { submit() }, onSearch = { submit() }),
            shape = RoundedCornerShape(16.dp))
        Row(Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each tap steps the view model to its next engine or language; nothing here picks a
            // value directly.
            Selector("Engine", engine, Modifier.weight(1f)) { vm.nextSearchEngine() }
            Selector("Language", lang, Modifier.weight(1f)) { vm.nextLanguage() }
        }

        // ── Your own remembered searches: tap to search, long-press or the 36dp button to remove.
        mine.value.forEach { item ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).testTag("float_personal")
                    .combinedClickable(
                        onClick = { query.value = item.text; vm.submitFloatingSearch(item.text) },
                        onLongClick = RemoveSuggestion(item, removedRev))
                    .padding(start = 8.dp, top = 2.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.History, "Your search", Modifier.size(16.dp), tint = Color(0xFF6A4BC4))
                Spacer(Modifier.width(10.dp))
                Text(item.text, Modifier.weight(1f), color = Color(0xFF1B1F2A), fontSize = 14.sp, maxLines = 1)
                // The 36dp button uses RemoveSuggestionFromMenu while the row's long-press uses
                // RemoveSuggestion. Both get the same item and removedRev. A tap on the row sets
                // query.value before submitting, so the field shows the chosen search.
                IconButton(onClick = RemoveSuggestionFromMenu(item, removedRev), modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, "Remove from searches")
                }
            }
        }
        // Remote suggestions not already shown among your own searches, at most six.
        sugg.value.filter { s -> mine.value.none { it.text.equals(s, ignoreCase = true) } }.take(6).forEach { q ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { query.value = q; vm.submitFloatingSearch(q) }.padding(horizontal = 8.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Duplicates are dropped before the cap, so up to six slots go to distinct
                // entries. For example, with mine holding "Kotlin" and sugg ["KOTLIN", "kotlin
                // flow"], the match ignores case, so only "kotlin flow" is shown.
                Icon(Icons.Default.Search, "Search suggestion", Modifier.size(16.dp), tint = Color(0xFF8A90A0))
                Spacer(Modifier.width(10.dp))
                Text(q, Modifier.weight(1f), color = Color(0xFF1B1F2A), fontSize = 14.sp, maxLines = 1)
            }
        }

        // Tabs come from uiState.tabs rather than the holders, so this row follows the view
        // model's state directly.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Switching a tab sets query.value to "", so the next recomposition finds the field
            // out of sync and clears it.
            items(uiState.tabs) { tab ->
                TextButton(onClick = { query.value = ""; vm.selectTab(tab.id) }) {
                    Text(tab.title, maxLines = 1)
                }
            }
        }
    }
}
