/*
 * Adds one lazy-list row per history entry: a clickable column followed by a divider. Two shared
 * MutableState flags are read while each row is composed. singleLine caps the title at one or two
 * lines, and showDetail adds a timestamp-and-URL line. Clicks go to HistoryEntryClick with the
 * view model, the entry and onClose.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.HistoryEntry
import com.norletia.pro.ui.theme.Frost

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class HistoryListContent(
    private val list: List<HistoryEntry>,
    private val vm: BrowserViewModel,
    private val onClose: () -> Unit,
    private val singleLine: MutableState<Boolean>,
    private val showDetail: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keys come from HistoryKeySelector. If the selector were null, the null key branch below
        // would let the lazy list fall back to position-based keys.
        val keySelector: ((HistoryEntry) -> Any)? = HistoryKeySelector
        // Every row reports null as its content type, so all rows are treated as one type.
        val contentTypeSelector: (HistoryEntry) -> Any? = { null }
        lazyColumn.items(
            count = list.size,
            key = if (keySelector != null) { index: Int -> keySelector(list[index]) } else null,
            contentType = { index: Int -> contentTypeSelector(list[index]) }
        ) { index ->
            val entry = list[index]
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = HistoryEntryClick(vm, entry, onClose))
                    .padding(16.dp)
            ) {
                Text(
                    entry.title,
                    fontWeight = FontWeight.Medium,
                    maxLines = if (singleLine.value) 1 else 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (showDetail.value) {
                    // A new SimpleDateFormat is built for each detail row. visitedAt is read as
                    // epoch milliseconds and shown as day/month/year and 24-hour time in the
                    // default locale, followed by two spaces and the URL.
                    Text(
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(entry.visitedAt)) +
                                "  " + entry.url,
                        color = Frost.popInk,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The divider is emitted after the column in every item, so the last entry is also
            // followed by a divider.
            HorizontalDivider(color = Frost.popInk.copy(alpha = 0.45f))
        }
    }
}
