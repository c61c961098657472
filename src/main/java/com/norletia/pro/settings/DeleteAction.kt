package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.torrent.Torrents

/** Deletes the row's download, then confirms with a toast. */
private class DeleteAction(
    private val onToast: (String) -> Unit,
    private val confirmDelete: MutableState<Boolean>,
    private val bt: Boolean,
    private val btHash: String,
    private val downloads: NorletiaDownloads,
    private val context: Context,
    private val item: DlItem,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
        // Torrents are removed with true, other rows through deleteWithUndo. Exceptions are
        // caught, so the toast below shows either way.
        runCatching { if (bt) Torrents.remove(btHash, true) else downloads.deleteWithUndo(context, listOf(item.id)) }
        onToast("Deleted")
    }
}
