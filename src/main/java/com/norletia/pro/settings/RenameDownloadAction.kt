/*
 * Confirm callback for renaming a download: it finds the entry by id in the current list, asks
 * MediaDownloadHelper to rename it to the typed text, toasts the outcome and closes the rename
 * dialog.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.media.MediaDownloadHelper

private class RenameDownloadAction(
    private val ctx: Context,
    private val vm: BrowserViewModel,
    private val dmEntries: State<List<MediaDownloadHelper.DmEntry>>,
    private val id: Long,
    private val renameText: MutableState<String>,
    private val tick: MutableIntState,
    private val renameId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        val entry = dmEntries.value.firstOrNull { it.id == id }
        // A missing entry and a null result from renameSaved both count as failure, so the toast
        // says renaming isn't allowed and tick stays unchanged.
        val newName = entry?.let { MediaDownloadHelper.renameSaved(ctx, it, renameText.value) }
        vm.toast(if (newName != null) "Renamed to $newName" else "Android doesn't allow renaming this system download")
        if (newName != null) tick.intValue++
        renameId.value = null
    }
}
