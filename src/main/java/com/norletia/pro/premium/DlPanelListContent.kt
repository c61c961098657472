/*
 * Builds one LazyColumn row per queued link, showing the link text beside a ✕ button that removes
 * that link.
 */
package com.norletia.pro.premium

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class DlPanelListContent(
    private val queue: MutableState<List<String>>,
    private val ctx: Context
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading the state once keeps every row indexing the same list while the column is built.
        val snapshot = queue.value
        lazyColumn.items(snapshot.size) { index ->
            val item = snapshot[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the text all spare width, so the button stays at the row's end.
                Text(item, modifier = Modifier.weight(1f), fontSize = 11.sp, maxLines = 2)
                TextButton(onClick = DlPanelRemoveItem(item, ctx, queue)) { Text("✕") }
            }
        }
    }
}
