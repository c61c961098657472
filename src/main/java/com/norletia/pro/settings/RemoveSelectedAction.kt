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
        // The count is read before the selection changes.
        val n = selected.size
        // Each id has its own runCatching, so a throw affects only that id; failed ids stay
        // selected and the toast counts only the ids actually removed.
        val failed = selected.toList().filter { id ->
            runCatching {
                if (TorrentDl.isTorrent(id)) Torrents.remove(TorrentDl.hash(id), false)
                else NorletiaDownloads.remove(id)
            }.isFailure
        }
        selected.retainAll(failed); vm.toast("Removed ${n - failed.size} from list (files kept)")
    }
}
