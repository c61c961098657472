package com.norletia.pro.settings

import android.app.DownloadManager
import android.content.ActivityNotFoundException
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlNames
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.downloads.DlThumbs
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.nextgen.DownloadCategory
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.torrent.TorrentDl
import com.norletia.pro.torrent.Torrents
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.theme.DarkInk
import com.norletia.pro.ui.theme.Frost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(state: BrowserUiState, vm: BrowserViewModel, onClose: () -> Unit) {
    val ctx = LocalContext.current

    // These strings must match the dropdown list and the when branches in both filters; an unknown
    // value falls to else and shows everything.
    var filter by remember { mutableStateOf("All") }   // All / Active / Done / Video / Failed
    var filterOpen by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var showSearch by remember { mutableStateOf(false) }
    var overflow by remember { mutableStateOf(false) }
    var showDetail by remember { mutableStateOf(true) }
    var singleLine by remember { mutableStateOf(true) }
    var sortNewest by remember { mutableStateOf(true) }
    var itemMenu by remember { mutableStateOf<Long?>(null) }   // long-press menu target
    var renameId by remember { mutableStateOf<Long?>(null) }   // rename target
    var renameText by remember { mutableStateOf("") }
    var tick by remember { mutableIntStateOf(0) }
    // Holds in-app download ids (String). System rows use Long ids and are never selectable.
    val selected = remember { mutableStateListOf<String>() }
    var confirmMulti by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var confirmDm by remember { mutableStateOf<MediaDownloadHelper.DmEntry?>(null) }
    var cat by remember { mutableStateOf(DownloadCategory.ALL) } // file-type category

    // Once-a-second tick so live progress and system download rows refresh.
    LaunchedEffect(Unit) {
        // The loop stops when the screen leaves composition and the effect is cancelled.
        while (isActive) {
            tick++
            delay(1000L)
        }
    }

    val norletiaRaw by NorletiaDownloads.items.collectAsState()
    val torrentRows by Torrents.rows.collectAsState()
    val hiddenIds by NorletiaDownloads.hiddenIds.collectAsState()
    // In-app downloads plus torrent rows, minus those pending an undoable delete.
    val norletiaItems = remember(norletiaRaw, torrentRows, hiddenIds) {
        (norletiaRaw + TorrentDl.rows(ctx, torrentRows)).filter { it.id !in hiddenIds }
    }

    var moveAsk by remember { mutableStateOf<List<String>?>(null) }   // ids waiting for a destination
    var keepOriginals by remember { mutableStateOf(true) }
    var setFolderOnly by remember { mutableStateOf(false) }
    val shareQ by NorletiaDownloads.shareQueue.collectAsState()
    val moveScope = rememberCoroutineScope()
    var moving by remember { mutableStateOf<String?>(null) }          // progress line while copying
    // Last-used destination folder, preset for the next copy.
    var lastTree by remember {
        // A blank saved value counts as no default folder.
        mutableStateOf(SmartHabits.last(ctx, "dl_folder")?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
    }

    // Closes the destination dialog first, then copies off the main thread. The progress line
    // shows until the copy count n comes back.
    fun doMove(ids: List<String>, dest: Uri, deleteOriginal: Boolean = false) {
        moveAsk = null
        // System directories are never kept as the default target. This only updates the in-memory
        // default; the picker callback is what saves it to SmartHabits.
        if (!DlNames.isSystemDir(FileDrop.treeName(dest))) lastTree = dest
        moveScope.launch {
            moving = "Copying ${ids.size} to ${FileDrop.treeName(dest)}\u2026"
            val n = withContext(Dispatchers.IO) { NorletiaDownloads.copyTo(ctx, ids, dest, deleteOriginal) }
            moving = null
            vm.toast("Copied $n to ${FileDrop.treeName(dest)}")
        }
    }

    fun catOk(mime: String?, name: String): Boolean =
        cat == DownloadCategory.ALL || DownloadCategory.of(mime, name) == cat

    // Both moveAsk and setFolderOnly are read and then reset before anything else runs, so a
    // cancelled picker (null uri) still leaves neither set for the next launch.
    val treePick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val ids = moveAsk
        moveAsk = null
        val folderOnly = setFolderOnly
        setFolderOnly = false
        if (uri != null) {
            // If the persistable grant can't be taken, the exception is ignored and the tree is
            // still registered and used below.
            try {
                ctx.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (e: Throwable) {
            }
            FileDrop.addTree(ctx, uri)
            if (!DlNames.isSystemDir(FileDrop.treeName(uri))) {
                lastTree = uri
                SmartHabits.note(ctx, "dl_folder", uri.toString())
            }
            // After a long-press (folder only), or with no ids waiting, the pick just becomes the
            // default folder. Otherwise it copies straight away and returns, so no "Folder set"
            // toast appears.
            if (!folderOnly && !ids.isNullOrEmpty()) {
                doMove(ids, uri)
                return@rememberLauncherForActivityResult
            }
            vm.toast("Folder set: " + FileDrop.treeName(uri))
        }
    }

    // In-app rows are always newest first; sortNewest only reorders the system rows below. "Video"
    // matches a mime starting with "video" or an "hls" kind.
    val norletiaFiltered = norletiaItems.filter { d ->
        val statusOk = when (filter) {
            "Active" -> d.status == DlStatus.RUNNING || d.status == DlStatus.QUEUED || d.status == DlStatus.PAUSED
            "Done" -> d.status == DlStatus.COMPLETED
            "Failed" -> d.status == DlStatus.FAILED
            "Video" -> d.mime.startsWith("video") || d.kind == "hls"
            else -> true
        }
        statusOk && catOk(d.mime, d.fileName) &&
            (search.isBlank() || d.title.contains(search, true) || d.url.contains(search, true))
    }.sortedByDescending { it.createdAt }

    // System DownloadManager entries, reloaded every tick and when the session list changes.
    val dmEntries by produceState(emptyList<MediaDownloadHelper.DmEntry>(), tick, state.downloads.size) {
        value = withContext(Dispatchers.IO) { MediaDownloadHelper.listEntries(ctx) }
    }
    // Starts from the saved view preference.
    var tilesView by remember { mutableStateOf(DlThumbs.tiles(ctx)) }
    // Tiles use 96 dp thumbnails, the list uses 48 dp.
    val thumbSz = if (tilesView) 96.dp else 48.dp

    // Session downloads that neither the system nor the in-app list knows get a synthetic finished row.
    val legacy = state.downloads.filter { (title, url) ->
        dmEntries.none { it.url == url || it.title == title } && norletiaItems.none { it.url == url }
    }.mapIndexed { i, (title, url) ->
        MediaDownloadHelper.DmEntry(-1000L - i, title, url, DownloadManager.STATUS_SUCCESSFUL, 0, 0L, -1L, null, null,
            System.currentTimeMillis() - i)
    }
    // Legacy rows get ids -1000, -1001, … and so are always negative. The row click uses a
    // negative id to mean "reload this URL" rather than "open a file". Their timestamps are now
    // minus the index, so the first session entry sorts as the newest.
    val all = dmEntries + legacy
    // Sort order applies to system and legacy rows only.
    val sorted = if (sortNewest) all.sortedByDescending { it.lastModifiedMs } else all.sortedBy { it.lastModifiedMs }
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
        // With a blank title the URL stands in as the name for category matching.
        statusOk && textOk && catOk(d.mediaType, d.title.ifBlank { d.url })
    }

    DarkInk {
        Column(Modifier.fillMaxSize().background(Frost.solid())) {
            // Progress line, shown only while a copy is running.
            moving?.let {
                Text(it, Modifier.fillMaxWidth().background(Frost.solid()).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Frost.popInk, fontSize = 12.sp)
            }
            // Shown while a share queue exists. The button reads "Done" once sentUpTo reaches
            // total, but it still calls shareNext.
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
            // Any selection replaces the top bar with the selection toolbar.
            if (selected.isNotEmpty()) {
                // Selection toolbar.
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { selected.clear() }) { Icon(Icons.Filled.Close, "Clear selection") }
                        Text(selected.size.toString() + " selected", color = Frost.popInk, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Adds only the rows visible under the current filter, category and
                        // search, and skips ids already selected so none is added twice.
                        TextButton(onClick = {
                            norletiaFiltered.forEach { if (it.id !in selected) selected.add(it.id) }
                        }) { Text("All") }
                    }
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { selected.forEach { NorletiaDownloads.pause(it) } }) { Text("\u23F8") }
                        // Resume goes only to selected ids that still exist among the visible
                        // in-app items; pause is sent for every selected id.
                        IconButton(onClick = {
                            norletiaItems.filter { it.id in selected }.forEach { NorletiaDownloads.resume(it.id) }
                        }) { Icon(Icons.Filled.PlayArrow, "Resume") }
                        // Hash-set copy of the selection for fast membership tests while filtering
                        // norletiaItems.
                        val set = selected.toHashSet()
                        TextButton(onClick = {
                            val picked = norletiaItems.filter { it.id in set }
                            if (picked.isEmpty()) vm.toast("Nothing to share")
                            else {
                                // Selection clears only when the queue starts, so "Nothing to
                                // share" keeps the selection.
                                NorletiaDownloads.startShareQueue(ctx, picked)
                                selected.clear()
                            }
                        }, Modifier.testTag("dl_quick_share")) { Text("Quick share") }
                        IconButton(onClick = {
                            NorletiaDownloads.shareFiles(ctx, norletiaItems.filter { it.id in set })
                            selected.clear()
                        }) { Icon(Icons.Filled.Share, "Share") }
                        // With a known default folder this copies at once; otherwise it asks for a
                        // destination.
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
                                            treePick.launch(null)
                                        } catch (e: ActivityNotFoundException) {
                                            setFolderOnly = false
                                            vm.toast("No file manager")
                                        }
                                    },
                                    onClick = { doMove(selected.toList(), uri) })
                                .padding(8.dp)) {
                                Text("\u2192 " + FileDrop.treeName(uri), fontSize = 13.sp, maxLines = 1)
                            }
                        }
                        // Always opens the destination dialog, even when a default folder exists.
                        IconButton(onClick = { moveAsk = selected.toList() }) { Icon(Icons.Filled.Send, "Copy to folder") }
                        IconButton(onClick = {
                            NorletiaDownloads.delete(ctx, selected.toList())
                            selected.clear()
                        }) { Icon(Icons.Filled.Delete, "Delete") }
                    }
                }
            } else {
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
                    // Bumping tick restarts the system query now instead of at the next second.
                    IconButton(onClick = { tick++ }) { Icon(Icons.Filled.Refresh, "Refresh") }
                    IconButton(onClick = { showSearch = !showSearch }) { Icon(Icons.Filled.Search, "Search") }
                    Box {
                        IconButton(onClick = { overflow = true }) { Icon(Icons.Filled.MoreVert, "More") }
                        SolidDropdownMenu(expanded = overflow, onDismissRequest = { overflow = false }) {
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
                            // Saves the choice so the next opening starts in the same view.
                            DropdownMenuItem(text = { Text(if (tilesView) "List view" else "Tile view") }, onClick = {
                                tilesView = !tilesView
                                DlThumbs.setTiles(ctx, tilesView)
                                overflow = false
                            })
                            DropdownMenuItem(text = { Text("Select all") }, onClick = {
                                norletiaFiltered.forEach { if (it.id !in selected) selected.add(it.id) }
                                overflow = false
                            })
                            // Retries every failed in-app download, whatever the current filter.
                            // The toast reports the count even when it is zero.
                            DropdownMenuItem(text = { Text("Retry failed") }, onClick = {
                                val failed = norletiaItems.filter { it.status == DlStatus.FAILED }
                                failed.forEach { NorletiaDownloads.retry(ctx, it.id) }
                                vm.toast("Retrying ${failed.size}")
                                overflow = false
                            })
                            DropdownMenuItem(text = { Text("Clear list\u2026") }, onClick = {
                                confirmClear = true
                                overflow = false
                            })
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The label is the enum name in lower case with a capital first letter, e.g. VIDEO
                // becomes "Video".
                DownloadCategory.entries.forEach { c ->
                    FilterChip(selected = cat == c, onClick = { cat = c },
                        label = { Text(c.name.lowercase().replaceFirstChar { it.uppercase() }) })
                }
            }
            if (showSearch) {
                // The keyboard shows a Search key, but any IME action runs the default Done
                // behaviour. Results already update on each keystroke.
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    placeholder = { Text("Search downloads") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = { defaultKeyboardAction(ImeAction.Done) }),
                    singleLine = true)
            }
            // The empty message shows only when both the in-app and system lists are empty after
            // filtering.
            if (filtered.isEmpty() && norletiaFiltered.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No downloads yet.\nVideos and files you save appear here\nwith system DownloadManager progress.",
                        color = Frost.popInk, fontSize = 14.sp)
                }
            } else {
                // In-app rows come first, then system and legacy rows, in one list.
                LazyColumn(Modifier.weight(1f)) {
                    items(norletiaFiltered) { d ->
                        val picked = d.id in selected
                        Row(Modifier.fillMaxWidth()
                            .background(if (picked) Frost.popInk.copy(alpha = 0.15f) else Color.Transparent)
                            .combinedClickable(
                                onClick = {
                                    when {
                                        // While a selection exists, a tap toggles the row. Only
                                        // with nothing selected does a tap open the file.
                                        // Long-press never deselects.
                                        picked -> selected.remove(d.id)
                                        selected.isNotEmpty() -> selected.add(d.id)
                                        else -> NorletiaDownloads.open(ctx, d.id)
                                    }
                                },
                                onLongClick = { if (!picked) selected.add(d.id) })
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Thumbnail slot sized by the tile setting.
                            Box(Modifier.size(thumbSz))
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(d.title, color = Frost.popInk, maxLines = if (singleLine) 1 else 3)
                                if (showDetail) Text(d.status.name, color = Frost.popInk, fontSize = 12.sp)
                            }
                        }
                    }
                    items(filtered) { e ->
                        Row(Modifier.fillMaxWidth()
                            .combinedClickable(
                                onClick = {
                                    if (e.id < 0) {
                                        vm.load(e.url)
                                        onClose()
                                    } else if (!MediaDownloadHelper.open(ctx, e.id)) {
                                        vm.toast("Can't open file")
                                    }
                                },
                                onLongClick = { itemMenu = e.id })
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(thumbSz))
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(e.title.ifBlank { e.url }, color = Frost.popInk, maxLines = if (singleLine) 1 else 3)
                                if (showDetail) Text(e.url, color = Frost.popInk, fontSize = 12.sp, maxLines = 1)
                            }
                            Box {
                                // Each row has its own anchored menu; only the row whose id equals
                                // itemMenu expands.
                                SolidDropdownMenu(expanded = itemMenu == e.id, onDismissRequest = { itemMenu = null }) {
                                    // Prefills the rename field with the current title.
                                    DropdownMenuItem(text = { Text("Rename") }, onClick = {
                                        renameText = e.title
                                        renameId = e.id
                                        itemMenu = null
                                    })
                                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                                        confirmDm = e
                                        itemMenu = null
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Undo banner while deletes are pending.
    if (hiddenIds.isNotEmpty()) {
        // Shown while any delete is pending; Undo restores the hidden entries.
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            Row(Modifier.fillMaxWidth().background(Color(0xFF323232), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Deleted " + hiddenIds.size, Modifier.weight(1f), color = Color.White)
                TextButton(onClick = { NorletiaDownloads.undoDelete(ctx) }) { Text("Undo") }
            }
        }
    }

    // Trees are read once per showing of the dialog; closing and reopening reads them again.
    moveAsk?.let { ids ->
        val trees = remember { FileDrop.trees(ctx) }
        AlertDialog(
            onDismissRequest = { moveAsk = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moveAsk = null }) { Text("Cancel") } },
            title = { Text("Copy " + ids.size + " to\u2026 / Set folder") },
            text = {
                Column {
                    lastTree?.let { uri ->
                        TextButton(onClick = { doMove(ids, uri) }, Modifier.testTag("dl_move_last_dlg")) {
                            Text("\u2192 " + FileDrop.treeName(uri))
                        }
                    }
                    // The last folder is already offered above, so it is left out here to avoid
                    // listing it twice.
                    trees.filter { it != lastTree }.forEach { t ->
                        TextButton(onClick = { doMove(ids, t) }) { Text(FileDrop.treeName(t)) }
                    }
                    // moveAsk stays set while the picker is open, so its callback copies the
                    // waiting ids. Without a picker the dialog closes instead.
                    TextButton(onClick = {
                        try {
                            treePick.launch(null)
                        } catch (e: ActivityNotFoundException) {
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

    if (confirmMulti) {
        // The toasts read selected.size before selected.clear(), so the reported count is correct.
        // Swapping the order would always report 0.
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
                    // "Keep files" hides the entries from the list without touching storage.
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

    // Removes every system entry and clears the session list, then bumps tick to reload at once.
    // In-app downloads are left as they are.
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

    // Deletes the file, then bumps tick so the row disappears without waiting for the next second.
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

    // The entry is looked up again in the current system list. If it has gone (or was a legacy
    // row) or the text is blank, nothing is renamed, but the dialog still closes.
    renameId?.let { id ->
        AlertDialog(
            onDismissRequest = { renameId = null },
            confirmButton = {
                TextButton(onClick = {
                    val e = dmEntries.firstOrNull { it.id == id }
                    if (e != null && renameText.isNotBlank()) {
                        // The name is trimmed, so " clip.mp4 " becomes "clip.mp4".
                        val ok = MediaDownloadHelper.rename(ctx, e, renameText.trim())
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
