package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem

/** Applies [cur] via [NorletiaDownloads.renameFile], reports the outcome,
 *  and closes the rename dialog either way. */
private class RenameAction(
    private val downloads: NorletiaDownloads,
    private val context: Context,
    private val item: DlItem,
    private val cur: String,
    private val onToast: (String) -> Unit,
    private val rename: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null result means the rename failed. Otherwise the toast shows the returned name, not
        // cur.
        val s = downloads.renameFile(context, item.id, cur)
        onToast(if (s != null) "Renamed to $s" else "Couldn't rename (invalid name or the file is no longer there)")
        rename.value = null               // null closes the dialog
    }
}
