package com.norletia.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.Frost

/**
 * Search chips: one chip per word of the query. Tap a word to edit it
 * (re-fires the search), tap the bar to edit the whole query, X clears everything.
 */
@Composable
fun SearchChipsBar(
    query: String,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
    onEditAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val words = remember(query) { SearchChips.words(query) }
    // Split only when the query changes, so recomposition does not re-split the text.
    var editing by remember(query) { mutableStateOf(-1) }

    // The border shape uses the same 24.dp radius as clip24, so the outline follows the clipped
    // corners.
    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(top = 6.dp, bottom = 2.dp)
            .clip24()
            .background(Color.White.copy(alpha = 0.96f))
            .border(1.dp, NorletiaColors.teal.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
            .testTag("search_chips"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Scrollable word chips, inset 40.dp from the start
        Row(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable { onEditAll() }
                .horizontalScroll(rememberScrollState())
                .padding(start = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip's index is what the editor later passes to SearchChips.replace to pick the
            // word.
            words.forEachIndexed { i, w ->
                Box(
                    Modifier
                        .padding(end = 6.dp)
                        .clip24()
                        .background(NorletiaColors.teal.copy(alpha = 0.14f))
                        .clickable { editing = i }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .testTag("chip_$i"),
                ) { Text(w, color = Color(0xFF1B2A3A), fontSize = 13.sp, maxLines = 1) }
            }
        }
        // Placed outside the weighted scrolling row, so it stays visible however long the chip
        // list gets.
        IconButton(onClick = onClear, modifier = Modifier.size(40.dp).testTag("chips_clear")) {
            Icon(Icons.Default.Close, contentDescription = "clear")
        }
    }

    // The range check also covers -1 and an index left over after the word list shrank.
    if (editing in words.indices) {
        // Keyed on the index, so opening another chip starts from that chip's word, not the
        // previous draft.
        var edit by remember(editing) { mutableStateOf(words[editing]) }
        // Each action copies the index before resetting it to -1, so the dialog closes and
        // onSearch still gets the right slot. Remove passes an empty string for that word.
        AlertDialog(
            onDismissRequest = { editing = -1 },
            title = { Text("Edit keyword") },
            text = {
                OutlinedTextField(
                    value = edit, onValueChange = { edit = it }, singleLine = true,
                    modifier = Modifier.testTag("chip_edit"),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = {
                        val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, edit))
                    }),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, edit))
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = {
                    val i = editing; editing = -1; onSearch(SearchChips.replace(words, i, ""))
                }) { Text("Remove") }
            },
            containerColor = Frost.panel(),
        )
    }
}

private fun Modifier.clip24(): Modifier = clip(RoundedCornerShape(24.dp))
