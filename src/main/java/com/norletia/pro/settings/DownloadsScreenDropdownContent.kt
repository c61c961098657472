/*
 * Builds the action menu for one downloads entry as a composable lambda that adds eight items to a
 * ColumnScope. Every click first sets itemMenu to null to close the menu, then acts on entry d.
 * Open and re-download are limited to URLs starting with "http". Delete and Rename only write
 * shared state (confirmDm, renameId, renameText) for the caller to act on.
 */
package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openFromScreen
import com.norletia.pro.media.MediaDownloadHelper

/**
 * Click handlers for Delete and Rename are remembered with d as the key, so they are rebuilt only
 * when the entry changes.
 */
internal fun downloadsScreenDropdownContent(
    d: MediaDownloadHelper.DmEntry,
    ctx: Context,
    vm: BrowserViewModel,
    onClose: () -> Unit,
    itemMenu: MutableState<Long?>,
    tick: MutableIntState,
    confirmDm: MutableState<MediaDownloadHelper.DmEntry?>,
    renameId: MutableState<Long?>,
    renameText: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(text = { Text("Open") }, onClick = {
        itemMenu.value = null
        if (d.url.startsWith("http")) { vm.openFromScreen(d.url, "downloads"); onClose() }
        else ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.url)))
    })
    DropdownMenuItem(text = { Text("Share") }, onClick = {
        itemMenu.value = null
        // Entries without a manager id are shared as plain text
        if (d.id >= 0) MediaDownloadHelper.share(ctx, d)
        else {
            // Used when d.id is negative: the URL goes out as the text and the title as the
            // subject.
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, d.url); putExtra(Intent.EXTRA_SUBJECT, d.title) }
            // A chooser asks for the target app on each share instead of using a default.
            ctx.startActivity(Intent.createChooser(send, "Share"))
        }
    })
    DropdownMenuItem(text = { Text("Download again") }, onClick = {
        itemMenu.value = null
        if (d.url.startsWith("http")) {
            // Other URLs fall through silently, with no enqueue and no toast.
            MediaDownloadHelper.enqueue(ctx, d.url, d.title)
            // Changing tick notifies any composable that reads it, so they recompose.
            tick.intValue = tick.intValue + 1; vm.toast("Re-download started")
        }
    })
    DropdownMenuItem(text = { Text("Open in browser") }, onClick = {
        itemMenu.value = null
        if (d.url.startsWith("http")) { vm.openFromScreen(d.url, "downloads"); onClose() }
    })
    DropdownMenuItem(text = { Text("Copy URL") }, onClick = {
        itemMenu.value = null
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("url", d.url)); vm.toast("URL copied")
    })
    DropdownMenuItem(text = { Text("Delete") }, onClick = remember(d) {
        {
            itemMenu.value = null
            // Nothing is deleted here; this only marks the entry as waiting for confirmation.
            confirmDm.value = d
        }
    })
    DropdownMenuItem(text = { Text("Rename") }, onClick = remember(d) {
        {
            itemMenu.value = null
            renameId.value = d.id
            // The rename text starts as the current title.
            renameText.value = d.title
        }
    })
    DropdownMenuItem(text = { Text("Details") }, onClick = {
        itemMenu.value = null
        vm.toast("${d.title}\n${d.statusLabel}\n${d.url}")
    })
}
