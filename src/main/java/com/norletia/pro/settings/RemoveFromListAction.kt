/*
 * Removes a row while keeping its file: torrents go through Torrents.remove with false, the
 * opposite flag from DeleteAction, and other rows through downloads.remove by id.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.torrent.Torrents

/** Removes the row from the list only; the file is kept. */
private class RemoveFromListAction(
    private val scope: RowScope,
    private val onToast: (String) -> Unit,
    private val confirmDelete: MutableState<Boolean>,
    private val bt: Boolean,
    private val btHash: String,
    private val downloads: NorletiaDownloads,
    private val item: DlItem,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
        // Any exception is caught and dropped, so unlike DeleteAction the toast below is the same
        // whatever the outcome.
        runCatching { if (bt) Torrents.remove(btHash, false) else downloads.remove(item.id) }
        onToast("Removed from list (file kept)")
    }
}
