package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.DlThumbs
import com.norletia.pro.downloads.DlThumb
import com.norletia.pro.downloads.VideoOpen
import com.norletia.pro.torrent.TorrentDl
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.Frost

/** One download row: thumbnail, name, status line, progress bar, primary action, gear menu and dialogs. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NorletiaDownloadRow(
    context: Context,
    item: DlItem,
    selected: Boolean,
    selectionMode: Boolean,
    onToggleSelect: () -> Unit,
    onToast: (String) -> Unit,
) {
    val status = item.status
    val menuOpen = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    // A null value means the rename dialog is closed. A non-null value is the current text of the
    // name field.
    val renameText = remember { mutableStateOf<String?>(null) }

    // Torrent job: the gear menu additionally shows the engine diagnostics line.
    val isTorrent = TorrentDl.isTorrent(item.id)
    // Passed along with isTorrent to every action and to the delete dialog. It is only used on the
    // torrent paths.
    val hash = TorrentDl.hash(item.id)

    // Tap: toggles selection in selection mode, otherwise opens a completed file.
    // Long press: toggles selection.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFFE3F2FD) else Color.Transparent)
            .combinedClickable(onLongClick = onToggleSelect, onClick = {
                if (selectionMode) onToggleSelect()
                else if (status == DlStatus.COMPLETED) openDownloaded(context, item)
            })
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox and a tap on the row both toggle the same selection.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onToggleSelect() })
            // The thumbnail is 96 dp when the tiles setting is on, otherwise 48 dp.
            DlThumb(
                contentUriStr = item.contentUri, mime = item.mime, name = item.fileName,
                iconFallback = rowIcon(item.mime, item.fileName),
                modifier = Modifier.size(if (DlThumbs.tiles(context)) 96.dp else 48.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.fileName, color = Frost.popInk, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With an unknown total (zero or less), only the downloaded byte count is shown.
                // With a known total it reads like "1.2 MB / 4.0 MB".
                val doneTxt = if (item.totalBytes > 0)
                    "${NorletiaDownloads.formatBytes(item.downloadedBytes)} / ${NorletiaDownloads.formatBytes(item.totalBytes)}"
                else NorletiaDownloads.formatBytes(item.downloadedBytes)
                // The parts suffix is left out when segTotal is 0, as in a single-stream download.
                val partsTxt = if (item.segTotal > 0) " · ${item.segDone}/${item.segTotal} parts" else ""
                val stateTxt = when (status) {
                    DlStatus.RUNNING -> {
                        // During a named phase speed/ETA don't apply: show the phase label
                        // and its percentage instead.
                        if (item.phase.isNotBlank()) {
                            // A negative phasePct means the phase has no measurable progress, so
                            // only the phase label is shown.
                            val pct = if (item.phasePct >= 0) " ${item.phasePct}%" else ""
                            "${item.phase}$pct · $doneTxt"
                        } else {
                            // A null remaining time leaves out the ETA suffix rather than showing
                            // a placeholder.
                            val eta = NorletiaDownloads.remainingSeconds(item)
                                ?.let { " · ${NorletiaDownloads.formatEta(it)}" } ?: ""
                            "${item.percent}% · $doneTxt · ${NorletiaDownloads.formatBytes(item.speedBps)}/s$partsTxt$eta"
                        }
                    }
                    // Any error text is kept next to the queued state so the reason for waiting
                    // stays visible.
                    DlStatus.QUEUED -> "Queued" + (item.error?.let { " · $it" } ?: "")
                    DlStatus.PAUSED -> "Paused · ${item.percent}% · $doneTxt" +
                        (item.error?.let { " · $it" } ?: "")
                    // A failed job with no error text still gets a reason shown.
                    DlStatus.FAILED -> "Failed · ${item.error ?: "network error"}"
                    DlStatus.COMPLETED -> {
                        // For private downloads the location is the path of the content URI. It
                        // falls back to "app storage" when there is no URI or the URI has no path
                        // part.
                        val where = if (item.privateDl)
                            "Private (not in gallery): ${item.contentUri?.let { Uri.parse(it).path } ?: "app storage"}"
                        else "Download/NorletiaPro"
                        "Completed · ${NorletiaDownloads.formatBytes(item.downloadedBytes)} · $where"
                    }
                    // Canceled rows show no byte counts or progress.
                    DlStatus.CANCELED -> "Canceled"
                }
                // Creation time stamp.
                Text(
                    NorletiaDownloads.stamp(item.createdAt),
                    color = Frost.popInk, fontSize = 9.sp, maxLines = 1,
                    modifier = Modifier.testTag("dl_stamp"),
                )
                // Up to three lines, since the running status line and error texts can be long.
                Text(stateTxt,
                    color = if (status == DlStatus.FAILED) Color(0xFFC62828) else Frost.popInk.copy(alpha = 0.72f),
                    fontSize = 11.sp, maxLines = 3)
            }

            // In selection mode only the checkbox: no action buttons and no menu.
            if (!selectionMode) {
                // Primary action button only for pause, resume or retry.
                val primary = NorletiaDownloads.actionsFor(status, item.privateDl).first()
                // Only the first action from actionsFor gets a button, and only when it is pause,
                // resume or retry. Any other first action is left to the gear menu.
                if (primary == NorletiaDownloads.Action.PAUSE || primary == NorletiaDownloads.Action.RESUME || primary == NorletiaDownloads.Action.RETRY) {
                    IconButton(onClick = { runAction(isTorrent, hash, context, onToast, item, NorletiaDownloads, renameText, primary) }) {
                        Icon(
                            when (primary) {
                                NorletiaDownloads.Action.PAUSE -> Icons.Default.Pause
                                NorletiaDownloads.Action.RESUME -> Icons.Default.PlayArrow
                                NorletiaDownloads.Action.RETRY -> Icons.Default.Refresh
                                else -> Icons.Default.OpenInNew
                            },
                            primary.name.lowercase().replace('_', ' '),
                            tint = Frost.popInk,
                        )
                    }
                }
                // Gear opens the dropdown menu.
                Box {
                    // The gear only opens the menu. Each menu item closes it again before running
                    // its action.
                    IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.testTag("dl_gear")) {
                        Text("⋮")
                    }
                    SolidDropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        if (isTorrent) {
                            // Engine diagnostics, read again whenever the menu opens or closes.
                            val diagText = remember { mutableStateOf("Checking the engine…") }
                            // Keyed on the open flag, so the effect restarts on every open and
                            // close. The diagnostics are only fetched when the flag is true, and
                            // closing does not fetch them.
                            LaunchedEffect(menuOpen.value) {
                                if (menuOpen.value) diagText.value = TorrentDl.diagnose(hash)
                            }
                            Text(
                                diagText.value,
                                color = Frost.popInk, fontSize = 11.sp,
                                modifier = Modifier.widthIn(max = 280.dp).padding(horizontal = 12.dp, vertical = 6.dp)
                                    .testTag("torrent_diag"),
                            )
                            // Copies the diagnostics text to the clipboard.
                            DropdownMenuItem(text = { Text("Copy diagnostics") }, onClick = {
                                menuOpen.value = false
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("torrent_diag", diagText.value))
                                onToast("Copied")
                            })
                        }
                        // The same list is fetched again here, so the primary action also appears
                        // in the menu next to the rest.
                        NorletiaDownloads.actionsFor(status, item.privateDl).forEach { a ->
                            DropdownMenuItem(text = { Text(a.name.lowercase().replace('_', ' ')) }, onClick = {
                                menuOpen.value = false
                                runAction(isTorrent, hash, context, onToast, item, NorletiaDownloads, renameText, a)
                            })
                        }
                        // Play a video or audio file that is still downloading over HTTP.
                        if (!isTorrent && VideoOpen.isVideo(item.mime, item.fileName) || item.mime.startsWith("audio/")) {
                            // Only non-torrent jobs that are not completed and whose URL starts
                            // with "http" get this item, for video and audio alike. A finished
                            // file is opened through tap or Share instead.
                            if (!isTorrent && status != DlStatus.COMPLETED && item.url.startsWith("http"))
                                DropdownMenuItem(text = { Text("Play ") }, onClick = {
                                    menuOpen.value = false
                                    VideoOpen.open(context, item)
                                }, modifier = Modifier.testTag("dl_play_partial"))
                        }
                        // Share runs the same call as tapping a completed row. Torrent jobs are
                        // excluded.
                        if (status == DlStatus.COMPLETED && !isTorrent)
                            DropdownMenuItem(text = { Text("Share") }, onClick = {
                                menuOpen.value = false
                                openDownloaded(context, item)
                            }, modifier = Modifier.testTag("dl_fast_share"))
                        // Toggles this row's selection from the menu, the same as a long press.
                        DropdownMenuItem(text = { Text("Select") }, onClick = {
                            menuOpen.value = false
                            onToggleSelect()
                        })
                    }
                }
            }
        }

        // The progress bar is only drawn for running and paused jobs. Queued, failed, completed
        // and canceled rows have none.
        if (status == DlStatus.RUNNING || status == DlStatus.PAUSED) {
            // Phase percentage during a named phase, otherwise the file percentage.
            // A negative value gives an indeterminate bar.
            val pct = if (item.phase.isNotBlank()) item.phasePct else item.percent
            if (pct >= 0) {
                LinearProgressIndicator(
                    progress = { (pct.coerceIn(0, 100) / 100f).coerceAtLeast(0.01f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF7E57C2),
                )
            } else {
                // No percentage yet: an animated indeterminate bar instead of one stuck at 0%.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF7E57C2),
                )
            }
        }
    }

    if (deleteConfirm.value) {
        // Confirming removes torrents through the engine together with their files. Other
        // downloads go through NorletiaDownloads.delete.
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirm.value = false
                    if (isTorrent) TorrentDl.remove(hash, deleteFiles = true)
                    else NorletiaDownloads.delete(context, item)
                    onToast("Deleted")
                }) { Text("Delete") }
            },
            dismissButton = {
                Row {
                    // "Keep file" is only offered for completed downloads. It drops the entry from
                    // the list and leaves the file on disk. For torrents it removes the job with
                    // deleteFiles = false.
                    if (status == DlStatus.COMPLETED)
                        TextButton(onClick = {
                            deleteConfirm.value = false
                            if (isTorrent) TorrentDl.remove(hash, deleteFiles = false)
                            else NorletiaDownloads.removeFromList(item)
                            onToast("Removed from list")
                        }) { Text("Keep file") }
                    // Cancel only closes the dialog and leaves the download untouched.
                    TextButton(onClick = { deleteConfirm.value = false }) { Text("Cancel") }
                }
            },
            title = { Text("Delete download?") },
            text = {
                Text(
                    "“${item.fileName}”\n" +
                        if (status == DlStatus.COMPLETED)
                            "The file is deleted from Downloads and removed from this list."
                        else
                            "The download is stopped, partial data is deleted and it is removed from this list.",
                )
            },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk,
        )
    }
    // Rename dialog with an editable name field.
    renameText.value?.let { txt ->
        AlertDialog(
            onDismissRequest = { renameText.value = null },
            confirmButton = {
                TextButton(onClick = {
                    NorletiaDownloads.rename(context, item, txt)
                    renameText.value = null
                    onToast("Renamed")
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameText.value = null }) { Text("Cancel") } },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(
                    value = txt, onValueChange = { renameText.value = it },
                    singleLine = true,
                )
            },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk,
        )
    }
}
