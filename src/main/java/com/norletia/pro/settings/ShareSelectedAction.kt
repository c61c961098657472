package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem

internal class ShareSelectedAction(
    private val norletiaItems: List<DlItem>,
    private val ctx: Context,
    private val selected: SnapshotStateList<String>,
    private val selSet: HashSet<String>,
) : () -> Unit {
    override fun invoke() {
        // Keeps norletiaItems order; selected ids with no matching item in norletiaItems are left out
        // of the share.
        val items = norletiaItems.filter { selSet.contains(it.id) }
        NorletiaDownloads.systemShare(ctx, items)
        selected.clear()
    }
}
