/*
 * Shows a store picker dialog whose visibility is driven by the shared flag ShopsUi.open, which is
 * read on each composition and set to false on dismiss or on a store tap. The typed text does two
 * jobs: it narrows the grid by case-insensitive name match, and it becomes the search term passed
 * to ShopsUi.target. The result of that call goes to the caller's open callback. On a tap, the
 * flag is cleared before the callback runs.
 */
package com.norletia.pro.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.ui.overlay.AlertDialog

/**
 * The shop picker overlay: a filter field and a grid of stores. Tapping a store closes the picker
 * and passes the store's target to [open]. Renders nothing when shops aren't open.
 */
@Composable
fun ShopsHost(open: (url: String) -> Unit) {
    // Because this return comes before remember, the query state leaves composition whenever the
    // dialog is closed, so reopening starts with an empty filter.
    if (!ShopsUi.open) return
    var query by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { ShopsUi.open = false },
        confirmButton = {},
        modifier = Modifier.testTag("shops_grid"),
        title = { Text("Open in a store", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    label = { Text("Filter stores") }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Matching uses the trimmed query as a substring, so "  ama " keeps any name
                // containing "ama"; a blank query keeps every store.
                val shown: List<ShopsUi.S> =
                    ShopsUi.STORES.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
                        .ifEmpty { ShopsUi.STORES }   // filter matched nothing → show everything rather than empty
                // The height cap of 420dp makes a long store list scroll inside the dialog instead
                // of stretching it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(shown) { s ->
                        // If the filter text names this store, open it bare (shows related products);
                        // otherwise open the store with the typed item as the query.
                        val nameHit = query.isNotBlank() && s.name.equals(query.trim(), ignoreCase = true)
                        // The picker closes first, then the target is built from the raw,
                        // untrimmed query, or from an empty string when the query equals this
                        // store's name.
                        TextButton(
                            onClick = {
                                ShopsUi.open = false
                                open(ShopsUi.target(s, if (nameHit) "" else query))
                            },
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(2.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(s.name, maxLines = 1, color = Color(0xFF00E5FF), fontSize = 12.sp) }
                    }
                }
                // The hint quotes the trimmed query, matching the text the filter uses.
                Text(
                    if (query.isBlank()) "Tap a store to open it." else "Tap a store to search \"${query.trim()}\" there.",
                    color = Color.Gray, fontSize = 11.sp,
                )
            }
        },
    )
}
