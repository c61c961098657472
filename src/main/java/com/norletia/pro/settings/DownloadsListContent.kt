/*
 * Fills a lazy list from two prebuilt lists: Norletia DlItem rows, then DmEntry rows. The instance
 * holds the screen's shared Compose state (selection, item menu, rename, confirm, tick, display
 * toggles) and passes it into each row, so rows edit the same state the screen reads. Every item
 * gets a key, which keeps rows tied to their data across recompositions.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.media.MediaDownloadHelper.DmEntry
import com.norletia.pro.ui.components.SectionTitle

// LazyColumn content of DownloadsScreen(): the Norletia section (only when it has
// items), then the MediaDownloadHelper rows.
internal class DownloadsListContent(
    private val norletiaFiltered: List<DlItem>,
    private val filtered: List<DmEntry>,
    private val ctx: Context,
    private val selected: SnapshotStateList<String>,
    private val vm: BrowserViewModel,
    private val thumbSz: Dp,
    private val onClose: () -> Unit,
    private val singleLine: MutableState<Boolean>,
    private val showDetail: MutableState<Boolean>,
    private val itemMenu: MutableState<Long?>,
    private val tick: MutableIntState,
    private val confirmDm: MutableState<DmEntry?>,
    private val renameId: MutableState<Long?>,
    private val renameText: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The header and divider appear only with Norletia items, so an empty section leaves no
        // stray header or divider.
        if (norletiaFiltered.isNotEmpty()) {
            lazyColumn.item(key = "norletia_header") { SectionTitle("Norletia Downloads") }
            // Norletia rows are keyed by d.id. Keys must be unique across the whole lazy list, so
            // the header and divider use their own fixed string keys.
            lazyColumn.items(
                norletiaFiltered,
                key = { d -> d.id },
            ) { d ->
                DownloadRow(d, ctx, selected, vm)
            }
            // The divider separates the Norletia section from the DmEntry rows below it.
            lazyColumn.item(key = "norletia_div") { HorizontalDivider(Modifier.padding(vertical = 4.dp)) }
        }
        // DmEntry keys get a "dm" prefix, so an entry with id 5 becomes "dm5" and cannot equal the
        // header or divider keys. Each row builds a DownloadsScreenItem and calls it with
        // filtered.indexOf(e). This is a linear search for every row, and it returns the position
        // of the first equal entry.
        lazyColumn.items(
            filtered,
            key = { e -> "dm${e.id}" },
        ) { e ->
            DownloadsScreenItem(filtered, thumbSz, ctx, vm, onClose, singleLine, showDetail, itemMenu, tick, confirmDm, renameId, renameText)(this, filtered.indexOf(e))
        }
    }
}
