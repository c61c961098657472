package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.media.MediaDownloadHelper

// Row pieces the Downloads list content calls.

/** One in-app download row of the list. */
@Composable
internal fun LazyItemScope.DownloadRow(item: DlItem, context: Context, selected: SnapshotStateList<String>, vm: BrowserViewModel) =
    DownloadItemContent(listOf(item), context, selected, vm)(this, 0)

/** Adds the row's download to the selection, or takes it out when it is already in. */
internal class DownloadRowToggle(private val selected: SnapshotStateList<String>, private val item: DlItem) : () -> Unit {
    override fun invoke() { if (!selected.remove(item.id)) selected.add(item.id) }
}

/** Shows a row action's message as a toast. */
internal class DownloadRowAction(private val vm: BrowserViewModel) : (String) -> Unit {
    override fun invoke(msg: String) = vm.toast(msg)
}

/** A tap on a system row: a session-only row (negative id) reloads its page, any other opens its file. */
internal fun downloadEntryClick(e: MediaDownloadHelper.DmEntry, ctx: Context, vm: BrowserViewModel, onClose: () -> Unit): () -> Unit = {
    if (e.id < 0) {
        vm.navigateTo(e.url)
        onClose()
    } else if (!MediaDownloadHelper.open(ctx, e.id)) {
        vm.toast("Can't open file")
    }
}

/** The row's progress for its bar. */
internal fun entryProgressFn(e: MediaDownloadHelper.DmEntry): () -> Float = { e.progress }

/** Opens the row's menu; one row's menu at a time. */
internal fun openItemMenu(e: MediaDownloadHelper.DmEntry, itemMenu: MutableState<Long?>): () -> Unit = { itemMenu.value = e.id }

internal fun dismissItemMenu(itemMenu: MutableState<Long?>): () -> Unit = { itemMenu.value = null }
