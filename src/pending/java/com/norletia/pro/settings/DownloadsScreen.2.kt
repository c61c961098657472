package com.norletia.pro.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlNames
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.nextgen.DownloadCategory
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.torrent.Torrents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readQuery(f: MutableState<String>): String = f.value

private fun readShowPanel(f: MutableState<Boolean>): Boolean = f.value

fun writeShowPanel(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readSortKey(f: MutableState<String>): String = f.value

fun readSelectAll(f: MutableState<Boolean>): Boolean = f.value

fun writeSelectAll(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readDeleteConfirm(f: MutableState<Boolean>): Boolean = f.value

fun writeDeleteConfirm(f: MutableState<Boolean>, v: Boolean) { f.value = v }

fun readRenameOpen(f: MutableState<Boolean>): Boolean = f.value

fun writeRenameOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

fun readMoveOpen(f: MutableState<Boolean>): Boolean = f.value

fun writeMoveOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

fun readSearchOpen(f: MutableState<Boolean>): Boolean = f.value

fun writeSearchOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

fun readSizeFilter(f: MutableState<Long?>): Long? = f.value

private fun readDateFilter(f: MutableState<Long?>): Long? = f.value

fun readFolderName(f: MutableState<String>): String = f.value

fun readCount(f: MutableIntState): Int = f.intValue

private fun readBusy(f: MutableState<Boolean>): Boolean = f.value

fun writeBusy(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readMenuOpen(f: MutableState<Boolean>): Boolean = f.value

fun writeMenuOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readSelectedEntry(f: MutableState<MediaDownloadHelper.DmEntry?>): MediaDownloadHelper.DmEntry? = f.value

private fun readCategory(f: MutableState<DownloadCategory>): DownloadCategory = f.value

/**
 * ALL matches every file without classifying it.
 */
private fun matchesCategory(f: MutableState<DownloadCategory>, mime: String, name: String): Boolean =
    if (readCategory(f) == DownloadCategory.ALL) true
    else DownloadCategory.of(mime, name) == readCategory(f)

private fun readIds(f: MutableState<List<String>>): List<String> = f.value

private fun readConfirmOpen(f: MutableState<Boolean>): Boolean = f.value

private fun writeConfirmOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readPickerOpen(f: MutableState<Boolean>): Boolean = f.value

fun writePickerOpen(f: MutableState<Boolean>, v: Boolean) { f.value = v }

private fun readMovingText(f: MutableState<String?>): String? = f.value

fun readTree(f: MutableState<Uri?>): Uri? = f.value

fun canWrite(ctx: Context, tree: Uri): Boolean = try {
    // Only a persisted grant for this exact tree with write access counts; if reading the grants
    // throws, the folder is treated as not writable.
    ctx.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission }
} catch (_: Throwable) { false }

/**
 * copy defaults to true; pass false to move instead.
 */
fun doMove(
    ctx: Context, model: BrowserViewModel, scope: CoroutineScope,
    lastTree: MutableState<Uri?>, moveAskIds: MutableState<List<String>>,
    movingText: MutableState<String?>, ids: List<String>, tree: Uri, copy: Boolean = true
) {
    // Stale grant: forget the saved tree and ask for the folder again
    if (!canWrite(ctx, tree)) {
        setTree(lastTree, null); SmartHabits.note(ctx, "dl_folder", "")
        model.toast("Folder access lost — choose the folder again")
        // Handing the ids back lets the same batch be retried once another folder is chosen.
        setMoveAskIds(moveAskIds, ids); return
    }
    // System folders are rejected; ask for another folder
    if (DlNames.isSystemDir(FileDrop.treeName(tree))) {
        setTree(lastTree, null)
        SmartHabits.note(ctx, "dl_folder", "")
        model.toast("“${FileDrop.treeName(tree)}” is a system folder — pick another (e.g. Movies or Download)")
        setMoveAskIds(moveAskIds, ids)
        return
    }
    scope.launch {
        val treeStr = tree.toString()
        // The folder is remembered only after both checks pass, so an unwritable or system tree is
        // never saved.
        SmartHabits.note(ctx, "dl_folder", treeStr)
        // For example, 3 ids in copy mode show "Copying 3 files…".
        setMovingText(movingText, (if (copy) "Copying " else "Moving ") + "${ids.size} files…")
        setTree(lastTree, tree)
        val (moved, failed) = try {
            // Torrent rows are read once here, at the moment the job runs.
            NorletiaDownloads.moveTo(ctx, ids, tree, Torrents.rows.value, copy)
        } catch (_: SecurityException) {
            setMovingText(movingText, null); setTree(lastTree, null)   // revoked grant
            SmartHabits.note(ctx, "dl_folder", "")
            model.toast("No write access — choose the folder again")
            setMoveAskIds(moveAskIds, ids); return@launch
        } catch (_: Throwable) { 0 to ids.size }   // resolver threw → report 'not done' instead of false 'copied'
        setMovingText(movingText, null)
        val head = if (copy) "Copied" else "Moved"
        model.toast(
            if (failed == 0) "$head all $moved → ${FileDrop.treeName(tree)}"
            else NorletiaDownloads.lastCopySummary.ifBlank { "$head $moved · $failed not done" }
        )
    }
}

fun readSettingsFlag(f: MutableState<Boolean>): Boolean = f.value

fun writeSettingsFlag(f: MutableState<Boolean>, v: Boolean) { f.value = v }
