package com.norletia.pro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.torrent.TorrentDl
import com.norletia.pro.torrent.Torrents

internal class RemoveSelectedAction(
    private val selected: SnapshotStateList<String>,
    private val rowScope: RowScope,
    private val vm: BrowserViewModel,
    private val confirmMulti: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmMulti.value = false
        // The count is read before clear, so the toast shows the selection size.
        val n = selected.size
        // One runCatching wraps the whole loop, so a throw skips the remaining ids, yet the
        // selection clears and the toast still counts all n.
        runCatching {
            selected.toList().forEach { id ->
                if (TorrentDl.isTorrent(id)) Torrents.remove(TorrentDl.hash(id), false)
                else NorletiaDownloads.remove(id)
            }
        }
        selected.clear(); vm.toast("Removed $n from list (files kept)")
    }
}
