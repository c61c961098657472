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
        // caught, and the toast reports whether the delete succeeded.
        runCatching { if (bt) Torrents.remove(btHash, true) else downloads.deleteWithUndo(context, listOf(item.id)) }
            .onSuccess { onToast("Deleted") }
            .onFailure { onToast("Delete failed") }
    }
}
