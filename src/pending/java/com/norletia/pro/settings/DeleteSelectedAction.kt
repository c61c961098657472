package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.downloads.NorletiaDownloads

internal class DeleteSelectedAction(
    private val ctx: Context,
    private val selected: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        // Receives a copy; the selection is cleared as soon as this returns.
        NorletiaDownloads.deleteWithUndo(ctx, selected.toList())
        selected.clear()
    }
}
