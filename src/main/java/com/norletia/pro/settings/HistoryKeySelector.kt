package com.norletia.pro.settings

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openHistory
import com.norletia.pro.data.model.HistoryEntry

/** A history row's key: its address and visit time, which together tell two visits apart. */
internal val HistoryEntry.id: String get() = "$visitedAt $url"

internal object HistoryKeySelector : (HistoryEntry) -> Any {
    override fun invoke(entry: HistoryEntry): Any = entry.id
}

/** Opens the tapped history entry, then closes the history screen. */
internal class HistoryEntryClick(
    private val vm: BrowserViewModel,
    private val entry: HistoryEntry,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() { vm.openHistory(entry); onClose() }
}
