/*
 * Builds a picker dialog's body from value/label pairs and one shared filter state.
 * PickerDialogBody lays out the title and an optional filter box that writes into q. Its lazy list
 * gets its rows from pickerDialogItems, which reads that same q to pick the options shown, and
 * tapping a row hands that option's value to onPick.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * The searchable option list inside the picker dialog: the title, a filter
 * box when there are more than 12 options, and one tappable row per
 * matching option.
 */
@Composable
internal fun PickerDialogBody(
    title: String,
    options: List<Pair<String, String>>,
    q: MutableState<String>,
    onPick: (String) -> Unit,
) {
    Column(
        Modifier.padding(14.dp).heightIn(max = 560.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Typing replaces q.value, which pickerDialogItems reads, so the rows recompose to the new
        // matches; remember keeps one change handler across recompositions.
        if (options.size > 12) OutlinedTextField(q.value, remember { { v: String -> q.value = v } },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            placeholder = { Text("Filter…", color = Muted) },
            singleLine = true)
        // The column caps the height at 560dp, so a long option list scrolls here instead of
        // growing the dialog.
        LazyColumn(reverseLayout = false) {
            pickerDialogItems(options, q, onPick)
        }
    }
}
