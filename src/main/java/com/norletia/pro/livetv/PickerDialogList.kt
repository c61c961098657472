/*
 * Turns option pairs into lazy list rows: each pair's first element is the value passed to onPick,
 * its second is the label shown and matched against q.
 */
package com.norletia.pro.livetv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * One tappable row per option whose label contains the filter text
 * (case-insensitive); every option while the filter is blank.
 */
internal fun LazyListScope.pickerDialogItems(
    options: List<Pair<String, String>>,
    q: MutableState<String>,
    onPick: (String) -> Unit,
) {
    // Whitespace-only filter text counts as blank and shows every option; for q "news", the label
    // "Evening News" matches and "Sports" does not.
    val matches = options.filter { q.value.isBlank() || it.second.contains(q.value, ignoreCase = true) }
    items(matches) { (value, label) ->
        Text(label, color = Ink, fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth().clickable { onPick(value) }
                .padding(vertical = 10.dp, horizontal = 6.dp))
    }
}
