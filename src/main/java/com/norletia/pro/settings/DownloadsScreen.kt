/*
 * Builds the downloads management screen, the row UI for in-app jobs, and the code that carries
 * out each row action. DownloadsScreen merges two sources. The first is in-app jobs from
 * NorletiaDownloads joined with torrent rows. The second is system DownloadManager entries,
 * re-queried off the main thread on a one-second tick and padded with session downloads that
 * neither source knows. Both lists go through the same status filter, category chips and search
 * text, and are then handed, together with the screen's own MutableState holders, to
 * DownloadsListContent, which can read and change the state the dialogs below react to.
 * NorletiaDownloadRow sends its buttons and menu items through runAction, which routes torrent
 * jobs to Torrents and all others to NorletiaDownloads, and through openDownloaded or openWith,
 * which pick a viewer; copying to a folder relies on a persisted document-tree grant remembered
 * under the "dl_folder" habit key.
 */
package com.norletia.pro.settings

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.clearDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlNames
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.DlThumb
import com.norletia.pro.downloads.DlThumbs
import com.norletia.pro.downloads.FileViewerActivity
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.VideoOpen
import com.norletia.pro.downloads.copyTo
import com.norletia.pro.downloads.moveTo
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.music.MusicActivity
import com.norletia.pro.nextgen.DownloadCategory
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.torrent.TorrentCore
import com.norletia.pro.torrent.TorrentDl
import com.norletia.pro.torrent.Torrents
import com.norletia.pro.ui.Notices
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.DarkInk
import com.norletia.pro.ui.theme.Frost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen-level composable. Each recomposition recomputes both filtered lists from the current
 * state, so filter, category, search and sort changes show on the next frame with no extra
 * bookkeeping. Dialogs are emitted after the main column, and each appears only while its driving
 * state is non-null or true; every dialog closes by resetting that same state. Within this
 * composable onClose is invoked only by the back arrow, and it is also forwarded to
 * DownloadsListContent.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(state: BrowserUiState, vm: BrowserViewModel, onClose: () -> Unit) {
    val ctx = LocalContext.current

    // The five labels here also drive the dropdown below and the when blocks in both list filters.
    // An unknown label falls into their else branch and behaves like All, so a new filter must be
    // added in all three places.
    var filter by remember { mutableStateOf("All") }   // All / Active / Done / Video / Failed
    var filterOpen by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var showSearch by remember { mutableStateOf(false) }
    var overflow by remember { mutableStateOf(false) }
    // Several flags are kept as a State object plus a delegated var: the var is used locally,
    // while the State object itself is passed to DownloadsListContent, so the list reads and
    // writes the very same value.
    val showDetailState = remember { mutableStateOf(true) }
    var showDetail by showDetailState
    val singleLineState = remember { mutableStateOf(true) }
    var singleLine by singleLineState
    var sortNewest by remember { mutableStateOf(true) }
    val itemMenuState = remember { mutableStateOf<Long?>(null) }
    var itemMenu by itemMenuState   // long-press menu target
    val renameIdState = remember { mutableStateOf<Long?>(null) }
    var renameId by renameIdState   // rename target
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    // Bumped by the one-second loop, the Refresh button and after clear, delete and rename. It is
    // a key of the DownloadManager query below, so every change re-runs that query.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Ids of the selected in-app rows. A non-empty list swaps the header for the selection
    // toolbar, and every add below checks membership first so an id never appears twice.
    val selected = remember { mutableStateListOf<String>() }
    var confirmMulti by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // DownloadManager entry awaiting delete confirmation; a non-null value shows the Delete file
    // dialog.
    val confirmDmState = remember { mutableStateOf<MediaDownloadHelper.DmEntry?>(null) }
    var confirmDm by confirmDmState
    var cat by remember { mutableStateOf(DownloadCategory.ALL) } // file-type category

    // Once-a-second tick so live progress and system download rows refresh.
    LaunchedEffect(Unit) {
        // isActive ends the loop when the effect leaves composition; keyed on Unit, the loop
        // starts once each time the screen enters composition.
        while (isActive) {
            tick++
            delay(1000L)
        }
    }

    // collectAsState turns each flow into state, so any change to the in-app jobs, torrent rows or
    // pending deletes recomposes the screen.
    val norletiaRaw by NorletiaDownloads.items.collectAsState()
    val torrentRows by Torrents.rows.collectAsState()
    val hiddenIds by NorletiaDownloads.hiddenIds.collectAsState()
    // In-app downloads plus torrent rows, minus those pending an undoable delete.
    val norletiaItems = remember(norletiaRaw, torrentRows, hiddenIds) {
        (norletiaRaw + TorrentDl.rows(ctx, torrentRows)).filter { it.id !in hiddenIds }
    }

    // A non-null list means the destination dialog is showing; the folder picker callback also
    // reads it to know which ids to copy.
    var moveAsk by remember { mutableStateOf<List<String>?>(null) }   // ids waiting for a destination
    var keepOriginals by remember { mutableStateOf(true) }
    // Set before a long-press picker launch, so that the picker result only records the folder
    // instead of copying.
    var setFolderOnly by remember { mutableStateOf(false) }
    // Current share queue, or null; the banner at the top shows its progress while it is non-null.
    val shareQ by NorletiaDownloads.shareQueue.collectAsState()
    // Scope tied to this composable; copies launched from it are cancelled when the screen leaves
    // composition.
    val moveScope = rememberCoroutineScope()
    var moving by remember { mutableStateOf<String?>(null) }          // progress line while copying
    // Last-used destination folder, preset for the next copy.
    var lastTree by remember {
        // Reads the saved habit; a blank stored value, which the top-level doMove writes when
        // access is lost, yields null, meaning no remembered folder.
        mutableStateOf(SmartHabits.last(ctx, "dl_folder")?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
    }

    // Local copy helper, separate from the top-level doMove further down. It closes the
    // destination dialog, remembers the folder for this session unless its name is a system
    // directory, then copies on the IO dispatcher while the progress line shows. Every call in
    // this screen leaves deleteOriginal at false, so the originals stay. The toast reports the
    // count that copyTo returns.
    fun doMove(ids: List<String>, dest: Uri, deleteOriginal: Boolean = false) {
        moveAsk = null
        // This only sets the in-memory folder; the picker callback is what persists a chosen
        // folder to SmartHabits.
        if (!DlNames.isSystemDir(FileDrop.treeName(dest))) lastTree = dest
        moveScope.launch {
            moving = "Copying ${ids.size} to ${FileDrop.treeName(dest)}\u2026"
            val n = withContext(Dispatchers.IO) { NorletiaDownloads.copyTo(ctx, ids, dest, deleteOriginal) }
            moving = null
            vm.toast("Copied $n to ${FileDrop.treeName(dest)}")
        }
    }

    // Category test shared by both lists. ALL accepts everything; otherwise DownloadCategory.of
    // classifies the item from its MIME type and name, and the result must match the selected
    // chip.
    fun catOk(mime: String?, name: String): Boolean =
        cat == DownloadCategory.ALL || DownloadCategory.of(mime, name) == cat

    // Folder picker result. The pending ids and the folder-only flag are captured and reset before
    // anything else, so a cancelled picker (null uri) leaves no stale request. doMove, which
    // clears moveAsk again, receives the ids captured here.
    val treePick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val ids = moveAsk
        moveAsk = null
        val folderOnly = setFolderOnly
        setFolderOnly = false
        if (uri != null) {
            // The persistable grant keeps access across restarts. If it cannot be taken, the error
            // is swallowed and the folder is still registered with FileDrop.
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (e: Throwable) {
            }
            FileDrop.addTree(ctx, uri)
            // System directories are never remembered as the default folder, either in memory or
            // in SmartHabits.
            if (!DlNames.isSystemDir(FileDrop.treeName(uri))) {
                lastTree = uri
                SmartHabits.note(ctx, "dl_folder", uri.toString())
            }
            // Copies only when ids were pending and this was not a long-press folder change;
            // otherwise the toast just confirms the folder.
            if (!folderOnly && !ids.isNullOrEmpty()) {
                doMove(ids, uri)
                return@rememberLauncherForActivityResult
            }
            vm.toast("Folder set: " + FileDrop.treeName(uri))
        }
    }

    // In-app list filter. Active covers running, queued and paused jobs, and Video also accepts
    // HLS jobs whatever their MIME type. This list is always newest first by createdAt; the sort
    // menu reorders only the DownloadManager list.
    val norletiaFiltered = norletiaItems.filter { d ->
        val statusOk = when (filter) {
            "Active" -> d.status == DlStatus.RUNNING || d.status == DlStatus.QUEUED || d.status == DlStatus.PAUSED
            "Done" -> d.status == DlStatus.COMPLETED
            "Failed" -> d.status == DlStatus.FAILED
            "Video" -> d.mime.startsWith("video") || d.kind == "hls"
            else -> true
        }
        // Search is case-insensitive on title or URL; a blank query matches everything.
        statusOk && catOk(d.mime, d.fileName) &&
            (search.isBlank() || d.title.contains(search, true) || d.url.contains(search, true))
    }.sortedByDescending { it.createdAt }

    // System DownloadManager entries, reloaded every tick and when the session list changes.
    val dmEntries by produceState(emptyList<MediaDownloadHelper.DmEntry>(), tick, state.downloads.size) {
        // Keyed on tick and the session list size, so the query reruns every second, on Refresh,
        // after clear, delete or rename, and when a session download is added or removed. It runs
        // on the IO dispatcher to keep the main thread free.
        value = withContext(Dispatchers.IO) { MediaDownloadHelper.queryAll(ctx) }
    }
    // Tile or list layout, read from DlThumbs once and written back from the overflow menu. The
    // thumbnail size follows it: 96 dp for tiles, 48 dp for list rows.
    var tilesView by remember { mutableStateOf(DlThumbs.tiles(ctx)) }
    val thumbSz = if (tilesView) 96.dp else 48.dp

    // Session downloads that neither the system nor the in-app list knows get a synthetic finished row.
    val legacy = state.downloads.filter { (title, url) ->
        dmEntries.none { it.url == url || it.title == title } && norletiaItems.none { it.url == url }
    }.mapIndexed { i, (title, url) ->
        MediaDownloadHelper.DmEntry(-1000L - i, title, url, DownloadManager.STATUS_SUCCESSFUL, 0, 0L, -1L, null, null,
            System.currentTimeMillis() - i)
    }
    // Synthetic session rows get ids -1000, -1001 and so on by position, a successful status, and
    // a timestamp of now minus their index, so the first session entry sorts newest among them.
    val all = dmEntries + legacy
    // sortNewest switches only this list between descending and ascending lastModifiedMs.
    val sorted = if (sortNewest) all.sortedByDescending { it.lastModifiedMs } else all.sortedBy { it.lastModifiedMs }
    // Mirrors the in-app filter with DownloadManager status codes. Active covers running, pending
    // and paused; Video depends on the entry's mimeHint being exactly video.
    val filtered = sorted.filter { d ->
        val statusOk = when (filter) {
            "Active" -> d.status == DownloadManager.STATUS_RUNNING || d.status == DownloadManager.STATUS_PENDING ||
                d.status == DownloadManager.STATUS_PAUSED
            "Done" -> d.status == DownloadManager.STATUS_SUCCESSFUL
            "Failed" -> d.status == DownloadManager.STATUS_FAILED
            "Video" -> d.mimeHint == "video"
            else -> true
        }
        val textOk = search.isBlank() || d.title.contains(search, true) || d.url.contains(search, true)
        // The category check uses the entry's mediaType and falls back to the URL as the name when
        // the title is blank.
        statusOk && textOk && catOk(d.mediaType, d.title.ifBlank { d.url })
    }

    DarkInk {
        Column(Modifier.fillMaxSize().background(Frost.solid())) {
            // Progress line, visible only while the local doMove coroutine is copying.
            moving?.let {
                Text(it, Modifier.fillMaxWidth().background(Frost.solid()).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Frost.popInk, fontSize = 12.sp)
            }
            // Share queue banner. The button reads Send next until sentUpTo reaches total and Done
            // after that, e.g. 1 of 3 shows Send next and 3 of 3 shows Done; either way it calls
            // shareNext. Stop cancels the queue.
            shareQ?.let { q ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Sent " + q.sentUpTo + " of " + q.total, Modifier.weight(1f), color = Frost.popInk,
                        fontSize = 12.sp)
                    TextButton(onClick = { NorletiaDownloads.shareNext(ctx) }, Modifier.testTag("dl_send_next")) {
                        Text(if (q.sentUpTo < q.total) "Send next" else "Done")
                    }
                    TextButton(onClick = { NorletiaDownloads.cancelShare() }) { Text("Stop") }
                }
            }
            // A non-empty selection replaces the normal header with this toolbar; clearing the
            // selection brings the header back.
            if (selected.isNotEmpty()) {
                // Selection toolbar.
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { selected.clear() }) { Icon(Icons.Filled.Close, "Clear selection") }
                        Text(selected.size.toString() + " selected", color = Frost.popInk, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Adds every visible in-app row, so the current filter, category and
                        // search still apply, and skips ids that are already selected.
                        TextButton(onClick = {
                            norletiaFiltered.forEach { if (it.id !in selected) selected.add(it.id) }
                        }) { Text("All") }
                    }
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Pause is sent for every selected id as is; resume below touches only ids
                        // that still exist among the in-app items.
                        IconButton(onClick = { selected.forEach { NorletiaDownloads.pause(it) } }) { Text("\u23F8") }
                        IconButton(onClick = {
                            norletiaItems.filter { it.id in selected }.forEach { NorletiaDownloads.resume(it.id) }
                        }) { Icon(Icons.Filled.PlayArrow, "Resume") }
                        // Hash-set copy of the selection for fast membership tests while filtering
                        // norletiaItems.
                        val set = selected.toHashSet()
                        // Quick share queues the picked items so the banner above can send them
                        // one at a time. An empty pick, such as ids whose jobs have since
                        // vanished, only shows a toast.
                        TextButton(onClick = {
                            val picked = norletiaItems.filter { it.id in set }
                            if (picked.isEmpty()) vm.toast("Nothing to share")
                            else {
                                NorletiaDownloads.startShareQueue(ctx, picked)
                                selected.clear()
                            }
                        }, Modifier.testTag("dl_quick_share")) { Text("Quick share") }
                        // Share hands all picked items to NorletiaDownloads.shareFiles at once,
                        // then clears the selection.
                        IconButton(onClick = {
                            NorletiaDownloads.shareFiles(ctx, norletiaItems.filter { it.id in set })
                            selected.clear()
                        }) { Icon(Icons.Filled.Share, "Share") }
                        // With a remembered folder this copies straight away; without one it opens
                        // the destination dialog instead.
                        TextButton(onClick = {
                            val dest = lastTree
                            if (dest != null) doMove(selected.toList(), dest) else moveAsk = selected.toList()
                        }, Modifier.testTag("dl_copy")) { Text("Copy to\u2026") }
                        lastTree?.let { uri ->
                            // Tap copies to the last folder; long-press picks a new default folder.
                            Box(Modifier.testTag("dl_move_last").padding(horizontal = 4.dp)
                                .combinedClickable(
                                    onLongClick = {
                                        setFolderOnly = true
                                        try {
                                            // Launching with null starts the picker at its default
                                            // location; the callback sees setFolderOnly and only
                                            // stores the chosen folder.
                                            treePick.launch(null)
                                        } catch (e: ActivityNotFoundException) {
                                            // When no picker app exists, the flag is reset so that
                                            // the next picker result is handled as a normal copy.
                                            setFolderOnly = false
                                            vm.toast("No file manager")
                                        }
                                    },
                                    onClick = { doMove(selected.toList(), uri) })
                                .padding(8.dp)) {
                                Text("\u2192 " + FileDrop.treeName(uri), fontSize = 13.sp, maxLines = 1)
                            }
                        }
                        // Always opens the destination dialog, even when a folder is remembered,
                        // so a different folder can be chosen.
                        IconButton(onClick = { moveAsk = selected.toList() }) { Icon(Icons.Filled.Send, "Copy to folder") }
                        // Deletes the selected files through NorletiaDownloads.delete with no
                        // confirmation step, then clears the selection.
                        IconButton(onClick = {
                            NorletiaDownloads.delete(ctx, selected.toList())
                            selected.clear()
                        }) { Icon(Icons.Filled.Delete, "Delete") }
                    }
                }
            } else {
                // Normal header: back, status filter, refresh, search toggle and the overflow
                // menu.
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "Back") }
                    Box {
                        TextButton(onClick = { filterOpen = true }) { Text(filter) }
                        SolidDropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                            listOf("All", "Active", "Done", "Video", "Failed").forEach { f ->
                                DropdownMenuItem(text = { Text(f) }, onClick = {
                                    filter = f
                                    filterOpen = false
                                })
                            }
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Bumping tick reruns the DownloadManager query at once instead of waiting for
                    // the next second.
                    IconButton(onClick = { tick++ }) { Icon(Icons.Filled.Refresh, "Refresh") }
                    IconButton(onClick = { showSearch = !showSearch }) { Icon(Icons.Filled.Search, "Search") }
                    Box {
                        IconButton(onClick = { overflow = true }) { Icon(Icons.Filled.MoreVert, "More") }
                        SolidDropdownMenu(expanded = overflow, onDismissRequest = { overflow = false }) {
                            // Each toggle item flips its flag and closes the menu; its label names
                            // the state it will switch to.
                            DropdownMenuItem(text = { Text(if (sortNewest) "Oldest first" else "Newest first") }, onClick = {
                                sortNewest = !sortNewest
                                overflow = false
                            })
                            DropdownMenuItem(text = { Text(if (showDetail) "Hide details" else "Show details") }, onClick = {
                                showDetail = !showDetail
                                overflow = false
                            })
                            DropdownMenuItem(text = { Text(if (singleLine) "Wrap titles" else "Single-line titles") }, onClick = {
                                singleLine = !singleLine
                                overflow = false
                            })
                            // The tile choice is persisted through DlThumbs, so rows that read
                            // DlThumbs.tiles directly follow it as well.
                            DropdownMenuItem(text = { Text(if (tilesView) "List view" else "Tile view") }, onClick = {
                                tilesView = !tilesView
                                DlThumbs.setTiles(ctx, tilesView)
                                overflow = false
                            })
                            // Same as the toolbar's All button, reachable before any row is
                            // selected.
                            DropdownMenuItem(text = { Text("Select all") }, onClick = {
                                norletiaFiltered.forEach { if (it.id !in selected) selected.add(it.id) }
                                overflow = false
                            })
                            // Retries every failed in-app item, torrent rows included, whatever
                            // the current filter is. The toast count is taken from the list
                            // gathered before the retries run.
                            DropdownMenuItem(text = { Text("Retry failed") }, onClick = {
                                val failed = norletiaItems.filter { it.status == DlStatus.FAILED }
                                failed.forEach { NorletiaDownloads.retry(ctx, it.id) }
                                vm.toast("Retrying ${failed.size}")
                                overflow = false
                            })
                            // Opens the clear confirmation rather than clearing directly.
                            DropdownMenuItem(text = { Text("Clear list\u2026") }, onClick = {
                                confirmClear = true
                                overflow = false
                            })
                        }
                    }
                }
            }
            // One chip per DownloadCategory entry. The label is the enum name lowercased with a
            // capital first letter, e.g. VIDEO becomes Video.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DownloadCategory.entries.forEach { c ->
                    FilterChip(selected = cat == c, onClick = { cat = c },
                        label = { Text(c.name.lowercase().replaceFirstChar { it.uppercase() }) })
                }
            }
            if (showSearch) {
                // The search key and any other IME action run the default Done behaviour.
                // Filtering already happens on every keystroke through search.
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    placeholder = { Text("Search downloads") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = { defaultKeyboardAction(ImeAction.Done) }),
                    singleLine = true)
            }
            // The empty message appears only when both filtered lists are empty, so a filter that
            // hides every row shows it too.
            if (filtered.isEmpty() && norletiaFiltered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No downloads yet.\nVideos and files you save appear here\nwith system DownloadManager progress.",
                        color = Frost.popInk, fontSize = 14.sp)
                }
            } else {
                // The list gets the filtered data plus the screen's State holders, so it can read
                // and set detail, title wrapping, the item menu, tick, delete confirmation and
                // rename state, all of which the dialogs below react to.
                LazyColumn(Modifier.weight(1f), content = DownloadsListContent(norletiaFiltered, filtered, ctx, selected, vm,
                    thumbSz, onClose, singleLineState, showDetailState, itemMenuState, tickState, confirmDmState,
                    renameIdState, renameTextState))
            }
        }
    }

    // Undo banner while deletes are pending.
    if (hiddenIds.isNotEmpty()) {
        // Shown for as long as NorletiaDownloads reports hidden ids. The count is the number of
        // hidden ids, and Undo asks NorletiaDownloads to restore them.
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            Row(Modifier.fillMaxWidth().background(Color(0xFF323232), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Deleted " + hiddenIds.size, Modifier.weight(1f), color = Color.White)
                TextButton(onClick = { NorletiaDownloads.undoDelete(ctx) }) { Text("Undo") }
            }
        }
    }

    moveAsk?.let { ids ->
        val trees = remember { FileDrop.trees(ctx) }
        AlertDialog(
            onDismissRequest = { moveAsk = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moveAsk = null }) { Text("Cancel") } },
            title = { Text("Copy " + ids.size + " to\u2026 / Set folder") },
            text = {
                Column {
                    // The remembered folder is listed first with an arrow, and the filter below
                    // excludes it so it does not appear twice.
                    lastTree?.let { uri ->
                        TextButton(onClick = { doMove(ids, uri) }, Modifier.testTag("dl_move_last_dlg")) {
                            Text("\u2192 " + FileDrop.treeName(uri))
                        }
                    }
                    trees.filter { it != lastTree }.forEach { t ->
                        TextButton(onClick = { doMove(ids, t) }) { Text(FileDrop.treeName(t)) }
                    }
                    // moveAsk stays set while the picker is open, so the picker callback copies
                    // these same ids into the chosen folder.
                    TextButton(onClick = {
                        try {
                            treePick.launch(null)
                        } catch (e: ActivityNotFoundException) {
                            // Without a picker app the dialog closes and the pending ids are
                            // dropped.
                            moveAsk = null
                            vm.toast("No file manager")
                        }
                    }, Modifier.testTag("dl_choose_folder")) { Text("Choose folder\u2026") }
                }
            },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk)
    }

    // Multi-delete confirmation. Each toast reads selected.size before clear, so the count is
    // correct. Keep files hides the entries through NorletiaDownloads.hide instead of deleting the
    // files.
    if (confirmMulti) {
        AlertDialog(
            onDismissRequest = { confirmMulti = false },
            confirmButton = {
                TextButton(onClick = {
                    NorletiaDownloads.delete(ctx, selected.toList())
                    vm.toast("Deleted ${selected.size}")
                    selected.clear()
                    confirmMulti = false
                }) { Text("Delete") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        NorletiaDownloads.hide(selected.toList())
                        vm.toast("Removed ${selected.size} from list")
                        selected.clear()
                        confirmMulti = false
                    }) { Text("Keep files") }
                    TextButton(onClick = { confirmMulti = false }) { Text("Cancel") }
                }
            },
            title = { Text("Delete " + selected.size + " download(s)?") },
            text = { Text("Files are removed from storage.") },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk)
    }

    // Clear removes every DownloadManager entry currently listed, clears the session list in the
    // view model, and bumps tick so the query refreshes immediately. In-app jobs are left
    // untouched.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    dmEntries.forEach { MediaDownloadHelper.remove(ctx, it.id) }
                    vm.clearDownloads()
                    confirmClear = false
                    tick++
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
            title = { Text("Clear downloads?") },
            text = { Text("All entries are removed from this list.") },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk)
    }

    // Deletes the entry's file through MediaDownloadHelper and bumps tick, so the row disappears
    // without waiting for the next tick.
    confirmDm?.let { d ->
        AlertDialog(
            onDismissRequest = { confirmDm = null },
            confirmButton = {
                TextButton(onClick = {
                    MediaDownloadHelper.delete(ctx, d.id)
                    vm.toast("Deleted")
                    confirmDm = null
                    tick++
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDm = null }) { Text("Cancel") } },
            title = { Text("Delete file?") },
            text = { Text("\u201c" + d.title + "\u201d\nThe file is deleted and removed from this list.") },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk)
    }

    // Rename for a DownloadManager entry. Confirm looks the id up in the current query result; if
    // the entry is gone or the text is blank, nothing is renamed, but the dialog still closes and
    // tick is still bumped.
    renameId?.let { id ->
        AlertDialog(
            onDismissRequest = { renameId = null },
            confirmButton = {
                TextButton(onClick = {
                    val e = dmEntries.firstOrNull { it.id == id }
                    if (e != null && renameText.isNotBlank()) {
                        // A non-null result from renameSaved means success. The text is trimmed
                        // first, e.g. " clip.mp4 " becomes "clip.mp4".
                        val ok = MediaDownloadHelper.renameSaved(ctx, e, renameText.trim()) != null
                        vm.toast(if (ok) "Renamed" else "Rename failed")
                    }
                    renameId = null
                    tick++
                }) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renameId = null }) { Text("Cancel") } },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(renameText, { renameText = it },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onAny = { defaultKeyboardAction(ImeAction.Done) }),
                    singleLine = true)
            },
            containerColor = Frost.solid(),
            titleContentColor = Frost.popInk,
            textContentColor = Frost.popInk)
    }
}

/**
 * One-line accessors over a single MutableState or MutableIntState; each reads or writes exactly
 * one holder and adds no logic.
 */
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
 * Same rule as catOk in DownloadsScreen, with the selected category read from a State holder.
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

fun setTree(f: MutableState<Uri?>, v: Uri?) { f.value = v }

fun setMoveAskIds(f: MutableState<List<String>?>, v: List<String>?) { f.value = v }

fun setMovingText(f: MutableState<String?>, v: String?) { f.value = v }

/**
 * True only when a persisted grant exists for exactly this tree URI and includes write permission;
 * any resolver failure counts as no access.
 */
fun canWrite(ctx: Context, tree: Uri): Boolean = try {
    ctx.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission }
} catch (_: Throwable) { false }

/**
 * Copy or move with guarded folder access. Two checks run before any work. If either fails, the
 * function forgets the remembered folder, blanks the dl_folder habit, shows the reason as a toast
 * and puts the ids back into moveAskIds so the caller can ask for another folder. copy defaults to
 * true and sets both the wording and the mode passed to moveTo.
 */
fun doMove(
    ctx: Context, model: BrowserViewModel, scope: CoroutineScope,
    lastTree: MutableState<Uri?>, moveAskIds: MutableState<List<String>?>,
    movingText: MutableState<String?>, ids: List<String>, tree: Uri, copy: Boolean = true
) {
    // Stale grant: forget the saved tree and ask for the folder again
    if (!canWrite(ctx, tree)) {
        // A blank habit value reads back as no folder when DownloadsScreen starts.
        setTree(lastTree, null); SmartHabits.note(ctx, "dl_folder", "")
        model.toast("Folder access lost — choose the folder again")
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
    // Inside the coroutine the folder is saved as the new default before the work starts; only the
    // SecurityException path below clears it again.
    scope.launch {
        val treeStr = tree.toString()
        SmartHabits.note(ctx, "dl_folder", treeStr)
        setMovingText(movingText, (if (copy) "Copying " else "Moving ") + "${ids.size} files…")
        setTree(lastTree, tree)
        // moveTo returns a pair of done and failed counts and receives the current torrent rows
        // along with the ids.
        val (moved, failed) = try {
            NorletiaDownloads.moveTo(ctx, ids, tree, Torrents.rows.value, copy)
        } catch (_: SecurityException) {
            setMovingText(movingText, null); setTree(lastTree, null)   // revoked grant
            SmartHabits.note(ctx, "dl_folder", "")
            model.toast("No write access — choose the folder again")
            setMoveAskIds(moveAskIds, ids); return@launch
        } catch (_: Throwable) { 0 to ids.size }   // resolver threw → report 'not done' instead of false 'copied'
        setMovingText(movingText, null)
        val head = if (copy) "Copied" else "Moved"
        // When nothing failed, e.g. 4 of 4, the toast reads "Copied all 4 → " plus the folder
        // name. Otherwise a non-blank lastCopySummary is shown, or else e.g. 3 done and 1 failed
        // gives "Copied 3 · 1 not done". After a resolver exception the pair is 0 to ids.size, so
        // 5 ids give "Copied 0 · 5 not done".
        model.toast(
            if (failed == 0) "$head all $moved → ${FileDrop.treeName(tree)}"
            else NorletiaDownloads.lastCopySummary.ifBlank { "$head $moved · $failed not done" }
        )
    }
}

fun readSettingsFlag(f: MutableState<Boolean>): Boolean = f.value

fun writeSettingsFlag(f: MutableState<Boolean>, v: Boolean) { f.value = v }

/** One download row: thumbnail, name, status line, progress bar, primary action, gear menu and dialogs. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NorletiaDownloadRow(
    context: Context,
    item: DlItem,
    selected: Boolean,
    selectionMode: Boolean,
    onToggleSelect: () -> Unit,
    onToast: (String) -> Unit,
) {
    // status is read once per composition, and every branch below uses this snapshot.
    val status = item.status
    // Per-row state, remembered for each row: menu visibility, delete confirmation visibility, and
    // the rename text, where null means the rename dialog is closed.
    val menuOpen = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf<String?>(null) }

    // Torrent job: the gear menu additionally shows the engine diagnostics line.
    val isTorrent = TorrentDl.isTorrent(item.id)
    // The torrent key derived from the id. It is passed along whatever isTorrent is, but the code
    // that uses it runs only for torrent jobs.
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
            // The checkbox appears only in selection mode and toggles the same selection as a tap
            // or long press.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onToggleSelect() })
            // The thumbnail size follows the persisted tile setting, read from DlThumbs on every
            // composition; rowIcon supplies the fallback icon.
            DlThumb(
                uri = item.contentUri, mime = item.mime, name = item.fileName,
                fallback = rowIcon(item.mime, item.fileName),
                modifier = Modifier.size(if (DlThumbs.tiles(context)) 96.dp else 48.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.fileName, color = Frost.popInk, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With a known total, the text is downloaded / total; when totalBytes is 0 or
                // less, only the downloaded amount is shown.
                val doneTxt = if (item.totalBytes > 0)
                    "${NorletiaDownloads.formatBytes(item.downloadedBytes)} / ${NorletiaDownloads.formatBytes(item.totalBytes)}"
                else NorletiaDownloads.formatBytes(item.downloadedBytes)
                // Segmented jobs add a parts count, e.g. segDone 3 and segTotal 8 give " · 3/8
                // parts"; segTotal 0 adds nothing.
                val partsTxt = if (item.segTotal > 0) " · ${item.segDone}/${item.segTotal} parts" else ""
                // This when has no else, so every DlStatus value needs a branch here before the
                // code compiles.
                val stateTxt = when (status) {
                    DlStatus.RUNNING -> {
                        // During a named phase speed/ETA don't apply: show the phase label
                        // and its percentage instead.
                        if (item.phase.isNotBlank()) {
                            // A negative phasePct drops the percentage, e.g. -1 shows only the
                            // phase and bytes, while 40 adds " 40%".
                            val pct = if (item.phasePct >= 0) " ${item.phasePct}%" else ""
                            "${item.phase}$pct · $doneTxt"
                        } else {
                            // The ETA is appended only when remainingSeconds returns a value; null
                            // leaves it out.
                            val eta = NorletiaDownloads.remainingSeconds(item)
                                ?.let { " · ${NorletiaDownloads.formatEta(it)}" } ?: ""
                            "${item.percent}% · $doneTxt · ${NorletiaDownloads.formatBytes(item.speedBps)}/s$partsTxt$eta"
                        }
                    }
                    // Queued and paused rows append the job's error text whenever one is set.
                    DlStatus.QUEUED -> "Queued" + (item.error?.let { " · $it" } ?: "")
                    DlStatus.PAUSED -> "Paused · ${item.percent}% · $doneTxt" +
                        (item.error?.let { " · $it" } ?: "")
                    // A failed job with no error text shows a generic network error.
                    DlStatus.FAILED -> "Failed · ${item.error ?: "network error"}"
                    DlStatus.COMPLETED -> {
                        // Private downloads show the path of their content URI, or app storage
                        // when there is none; public ones show the fixed public folder.
                        val where = if (item.privateDl)
                            "Private (not in gallery): ${item.contentUri?.let { Uri.parse(it).path } ?: "app storage"}"
                        else "Download/NorletiaPro"
                        "Completed · ${NorletiaDownloads.formatBytes(item.downloadedBytes)} · $where"
                    }
                    DlStatus.CANCELED -> "Canceled"
                }
                // Creation time stamp.
                Text(
                    NorletiaDownloads.stamp(item.createdAt),
                    color = Frost.popInk, fontSize = 9.sp, maxLines = 1,
                    modifier = Modifier.testTag("dl_stamp"),
                )
                // Failed rows use a red status line and the others dimmed ink. Up to three lines
                // keep long errors readable.
                Text(stateTxt,
                    color = if (status == DlStatus.FAILED) Color(0xFFC62828) else Frost.popInk.copy(alpha = 0.72f),
                    fontSize = 11.sp, maxLines = 3)
            }

            // In selection mode only the checkbox: no action buttons and no menu.
            if (!selectionMode) {
                // Primary action button only for pause, resume or retry.
                val primary = NorletiaDownloads.actionsFor(status, item.privateDl).first()
                // actionsFor must return at least one action, because first() throws on an empty
                // list. Only pause, resume and retry get an inline button; every other action is
                // left to the gear menu.
                if (primary == NorletiaDownloads.Action.PAUSE || primary == NorletiaDownloads.Action.RESUME || primary == NorletiaDownloads.Action.RETRY) {
                    IconButton(onClick = { runAction(isTorrent, hash, context, onToast, item, NorletiaDownloads, renameText, primary) }) {
                        Icon(
                            when (primary) {
                                // The else branch only completes the when; the enclosing check
                                // lets only these three actions through.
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
                    IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.testTag("dl_gear")) {
                        Text("⋮")
                    }
                    SolidDropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        // Torrent rows get an engine diagnostics line and a copy item above the
                        // regular actions.
                        if (isTorrent) {
                            // Engine diagnostics, read again whenever the menu opens or closes.
                            val diagText = remember { mutableStateOf("Checking the engine…") }
                            // Keyed on menuOpen but fetching only while the menu is open; closing
                            // keeps the last text, which is what the copy item puts on the
                            // clipboard.
                            LaunchedEffect(menuOpen.value) {
                                if (menuOpen.value) diagText.value = Torrents.diagnostics(hash)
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
                        // Menu items come from the same actionsFor list as the inline button, so
                        // the primary action is listed here too. Labels are enum names lowercased
                        // with underscores turned into spaces, e.g. SAVE_PUBLIC shows "save
                        // public".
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
                            // file is opened through tap or sent through Share instead.
                            if (!isTorrent && status != DlStatus.COMPLETED && item.url.startsWith("http"))
                                // PlayMediaAction is called during composition, and its return
                                // value becomes the click handler. It receives the dropdown scope,
                                // the menu state, the item and the toast callback.
                                DropdownMenuItem(text = { Text("Play ") }, onClick = PlayMediaAction(this, menuOpen, context, item, onToast), modifier = Modifier.testTag("dl_play_partial"))
                        }
                        // Share hands the completed file to the system share sheet. Torrent jobs are
                        // excluded.
                        if (status == DlStatus.COMPLETED && !isTorrent)
                            DropdownMenuItem(text = { Text("Share") }, onClick = {
                                menuOpen.value = false
                                shareDownloaded(context, item)
                            }, modifier = Modifier.testTag("dl_fast_share"))
                        // Select toggles this row's selection, the same as a long press.
                        DropdownMenuItem(text = { Text("Select") }, onClick = {
                            menuOpen.value = false
                            onToggleSelect()
                        })
                    }
                }
            }
        }

        // The progress bar appears only for running and paused jobs.
        if (status == DlStatus.RUNNING || status == DlStatus.PAUSED) {
            // Phase percentage during a named phase, otherwise the file percentage.
            // A negative value gives an indeterminate bar.
            val pct = if (item.phase.isNotBlank()) item.phasePct else item.percent
            if (pct >= 0) {
                // The fraction is clamped to 0..100 and floored at 0.01, so a started job never
                // shows an empty bar, e.g. 0 gives 0.01, 57 gives 0.57 and 130 gives 1.0.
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
                    if (isTorrent) Torrents.remove(hash, files = true)
                    else NorletiaDownloads.delete(context, item)
                    onToast("Deleted")
                }) { Text("Delete") }
            },
            dismissButton = {
                Row {
                    // Keep file is offered only for completed jobs. It drops a torrent without its
                    // files, or removes any other entry from the list while the file stays on
                    // storage.
                    if (status == DlStatus.COMPLETED)
                        TextButton(onClick = {
                            deleteConfirm.value = false
                            if (isTorrent) Torrents.remove(hash, files = false)
                            else NorletiaDownloads.removeFromList(item)
                            onToast("Removed from list")
                        }) { Text("Keep file") }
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

/**
 * Plain value accessors that add no logic over the holder.
 */
fun readRowFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondRowFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeSecondRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRowName(state: MutableState<String>): String = state.value

/**
 * Runs one row action. Torrent jobs are handled first: pause and resume go to the torrent engine,
 * retry also becomes a resume, cancel removes the torrent together with its files, and rename and
 * copy to public storage are refused with a toast. Every other torrent action, and every action of
 * a non-torrent job, falls through to the when below. downloads is the NorletiaDownloads object
 * passed in by the caller.
 */
fun runAction(
    isTorrent: Boolean,
    torrentId: String,
    context: Context,
    onToast: (String) -> Unit,
    item: DlItem,
    downloads: NorletiaDownloads,
    nameState: MutableState<String?>,
    action: NorletiaDownloads.Action,
) {
    // Torrent-specific actions are handled here; any other action falls through to the regular handling.
    if (isTorrent) {
        when (action) {
            NorletiaDownloads.Action.PAUSE -> { Torrents.pause(torrentId); return }
            NorletiaDownloads.Action.RESUME, NorletiaDownloads.Action.RETRY -> { Torrents.resume(context, torrentId); return }
            NorletiaDownloads.Action.CANCEL -> { Torrents.remove(torrentId, files = true); return }
            NorletiaDownloads.Action.RENAME, NorletiaDownloads.Action.SAVE_PUBLIC -> {
                onToast("Not available for torrents")
                return
            }
            else -> Unit
        }
    }
    // One branch per Action and no else, matching actionLabel; a new Action needs a branch in
    // both.
    when (action) {
        NorletiaDownloads.Action.PAUSE -> downloads.pause(item.id)
        NorletiaDownloads.Action.RESUME -> downloads.resume(item.id)
        NorletiaDownloads.Action.RETRY -> downloads.retry(item.id)
        NorletiaDownloads.Action.CANCEL -> downloads.cancel(item.id)
        // Rename does not rename anything here. It seeds the row's name state with the current
        // file name, which makes NorletiaDownloadRow show its rename dialog.
        NorletiaDownloads.Action.RENAME -> writeRowName(nameState, item.fileName)
        // The copy to public storage reports its outcome later through the callback, which turns
        // it into a toast.
        NorletiaDownloads.Action.SAVE_PUBLIC ->
            downloads.savePrivateToPublic(context, item.id) { ok ->
                onToast(if (ok) "Copied to Download/NorletiaPro" else "Couldn't copy the file")
            }
        NorletiaDownloads.Action.OPEN -> openDownloaded(context, item)
        NorletiaDownloads.Action.OPEN_WITH -> openWith(context, item)
        NorletiaDownloads.Action.SHARE -> shareDownloaded(context, item)
        // Delete from the menu takes the undoable path with a single id.
        NorletiaDownloads.Action.DELETE -> NorletiaDownloads.deleteWithUndo(context, listOf(item.id))
        NorletiaDownloads.Action.COPY_LINK -> {
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("url", item.url))
            onToast("Link copied")
        }
        // A job without a content URI copies an empty path.
        NorletiaDownloads.Action.COPY_PATH -> {
            val path = item.contentUri?.let { Uri.parse(it).path } ?: ""
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("path", path))
            onToast("Path copied: $path")
        }
    }
}

/**
 * Human-readable label for each Action.
 */
fun actionLabel(a: NorletiaDownloads.Action) = when (a) {
    NorletiaDownloads.Action.PAUSE -> "Pause"
    NorletiaDownloads.Action.RESUME -> "Resume"
    NorletiaDownloads.Action.RETRY -> "Retry"
    NorletiaDownloads.Action.CANCEL -> "Cancel download"
    NorletiaDownloads.Action.RENAME -> "Rename"
    NorletiaDownloads.Action.SAVE_PUBLIC -> "Copy to Downloads"
    NorletiaDownloads.Action.OPEN -> "Open"
    NorletiaDownloads.Action.OPEN_WITH -> "Open with…"
    NorletiaDownloads.Action.SHARE -> "Share"
    NorletiaDownloads.Action.DELETE -> "Delete"
    NorletiaDownloads.Action.COPY_LINK -> "Copy link"
    NorletiaDownloads.Action.COPY_PATH -> "Copy file path"
}

/**
 * Picks a fallback icon. MIME prefixes decide first, with pdf matched anywhere in the type; after
 * that, DownloadCategory.of, which is also given the file name, can still mark the row as video.
 */
private fun rowIcon(mime: String, name: String): ImageVector {
    val cat = DownloadCategory.of(mime, name)
    val m = mime.lowercase()
    return when {
        m.startsWith("video") -> Icons.Default.PlayArrow
        m.startsWith("audio") -> Icons.Default.AudioFile
        m.startsWith("image") -> Icons.Default.Image
        m.contains("pdf") -> Icons.Default.PictureAsPdf
        cat == DownloadCategory.VIDEO -> Icons.Default.PlayArrow
        else -> Icons.Default.InsertDriveFile
    }
}

/** Offers an app chooser for this downloaded file; videos go through VideoOpen's own chooser. */
private fun openWith(ctx: Context, d: DlItem) {
    // Without a content URI there is nothing to open, so the function returns without a notice.
    val uri = d.contentUri ?: return
    // Videos use VideoOpen's own chooser, with the file name passed as both name and title.
    if (VideoOpen.isVideo(d.mime, d.fileName)) {
        VideoOpen.openWith(ctx, uri, d.mime, d.fileName, d.fileName)
        return
    }
    try {
        val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(VideoOpen.shareable(ctx, uri), d.mime.ifBlank { "*/*" })
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(android.content.Intent.createChooser(view, "Open with")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        // Any failure, including no app that can handle the file, ends in a notice.
        Notices.toast(ctx, "No app can open this file")
    }
}

/**
 * Shares one item through the same system share path that NorletiaDownloads uses for lists.
 */
private fun shareDownloaded(ctx: Context, d: DlItem) {
    NorletiaDownloads.systemShare(ctx, listOf(d))
}

/**
 * The routing order matters: audio, then images and PDFs, then video, then the system viewer. When
 * the audio player or the file viewer fails to start, the next stage is tried; a video that fails
 * stops with a notice instead.
 */
private fun openDownloaded(ctx: Context, d: DlItem) {
    val uri = d.contentUri ?: return
    // The extension is taken after the last dot and lowercased, e.g. "Track.MP3" gives mp3; a name
    // without a dot gives an empty string.
    val ext = d.fileName.substringAfterLast('.', "").lowercase()
    // Audio → our built-in music player.
    if (d.mime.startsWith("audio/") || ext in setOf("mp3","m4a","aac","flac","ogg","opus","wav","weba")) {
        // runCatching turns a thrown start into false, which lets the later branches try.
        if (runCatching { MusicActivity.start(ctx, Uri.parse(uri)); true }.getOrDefault(false)) return
    }
    // Images + PDFs → NorleTia PRO's own viewer.
    if (FileViewerActivity.isImage(d.mime, d.fileName) || FileViewerActivity.isPdf(d.mime, d.fileName)) {
        if (runCatching { FileViewerActivity.start(ctx, uri, d.fileName, d.mime); true }.getOrDefault(false)) return
    }
    // Videos → NorleTia PRO's own media player via VideoOpen; a failure only shows a notice.
    if (VideoOpen.isVideo(d.mime, d.fileName)) {
        if (runCatching { VideoOpen.openInNorleTia(ctx, uri, d.fileName); true }.getOrDefault(false)) return
        Notices.toast(ctx, "Player could not open this video"); return
    }
    // Everything else → system handler.
    try {
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(VideoOpen.shareable(ctx, uri), d.mime.ifBlank { "*/*" })
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(view)
    } catch (_: Throwable) {
        // A video still falls back to the player; anything else hands off to the Open-with chooser.
        if (d.mime.startsWith("video/")) runCatching { MediaPlayerActivity.start(ctx, uri, d.title, false) }
        else openWith(ctx, d)
    }
}

// ───────────────────────────────────────────────────────── DownloadsScreen state

fun setTextState(state: MutableState<String>, s: String) { state.value = s }

/**
 * Like the setters around it, this is a one-line write to the given holder with no further logic.
 */
fun setTextStateFromMenu(state: MutableState<String>, s: String) {
    state.value = s
}

fun setLongState(state: MutableState<Long?>, l: Long?) { state.value = l }

fun setLongStateFromMenu(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

fun setTextStateFromList(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun setIntState(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setEntryState(state: MutableState<MediaDownloadHelper.DmEntry?>, entry: MediaDownloadHelper.DmEntry?) {
    state.value = entry
}

fun setCategoryState(state: MutableState<DownloadCategory>, category: DownloadCategory) {
    state.value = category
}

private fun readDownloadItems(state: State<List<DlItem>>): List<DlItem> = state.value

private fun readTorrentItems(state: State<List<TorrentCore.TItem>>): List<TorrentCore.TItem> = state.value

private fun readSelectedIds(state: State<Set<String>>): Set<String> = state.value

fun setStringListState(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun readShareQueue(state: State<NorletiaDownloads.ShareQueue>): NorletiaDownloads.ShareQueue = state.value

private fun setTextStateFromSave(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setUriState(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

fun readMediaEntries(state: State<List<MediaDownloadHelper.DmEntry>>): List<MediaDownloadHelper.DmEntry> = state.value

fun writeRowName(state: MutableState<String?>, s: String) {
    state.value = s
}
