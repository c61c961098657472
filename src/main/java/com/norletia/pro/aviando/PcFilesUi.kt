/*
 * Shows a floating window that browses a PC's drives and folders through PcLink and uploads files
 * picked on the phone into the open PC folder. PcFilesWindow keeps its state in Compose locals,
 * and a null listing means the drive-roots view. Every fetch goes through its local load, which
 * sets busy, clears the error, then fills either the roots and PC name or a folder listing.
 * Refreshes bump a tick counter; the tick, PcLink.port and PcLink.key key a LaunchedEffect that
 * re-fetches the current folder. The helpers below the window do the same loading and progress
 * work against MutableState holders passed in by the caller.
 */
package com.norletia.pro.aviando

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.ui.components.FloatingWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Uploads the URIs one after another with PcLink.upload and counts successes. A failure writes its
 * message to errS but does not stop the remaining files, so errS ends up holding the last failure.
 */
private suspend fun pickAndSend(ctx: Context, uris: List<Uri>, dir: String, jobS: androidx.compose.runtime.MutableState<String>, errS: androidx.compose.runtime.MutableState<String>, scope: kotlinx.coroutines.CoroutineScope, loadingS: androidx.compose.runtime.MutableState<Boolean>, nameS: androidx.compose.runtime.MutableState<String>, rootsS: androidx.compose.runtime.MutableState<List<PcLink.Root>>, entriesS: androidx.compose.runtime.MutableState<PcLink.Listing?>) {
    var ok = 0
    for (u in uris) {
        try { PcLink.upload(ctx, u, dir, jobProgress(jobS)); ok++ }
        catch (t: Throwable) { errS.value = t.message ?: "Could not send to the PC" }
    }
    // For example, with 3 URIs of which 1 fails, this shows "✓ 2 file(s) sent to the PC"; if every
    // upload fails the text is cleared and only errS reports the problem.
    jobS.value = if (ok > 0) "✓ $ok file(s) sent to the PC" else ""
    // Re-fetches the same folder so the new files appear. loadFolder only launches on scope, so
    // this returns before the listing arrives.
    loadFolder(scope, loadingS, errS, nameS, rootsS, entriesS, dir)
}

/** The PC browser window: list of the PC's drives/files with level navigation
 *  and sending of files from the phone to the open PC folder (PcLink). */
@Composable
fun PcFilesWindow(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so PcLink.load runs once when the window enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PcLink.load(ctx) }

    // Starts from PcLink.pcName and is replaced by the first value of PcLink.hello() whenever the
    // roots are fetched.
    var pcName by remember { mutableStateOf(PcLink.pcName) }
    var rootsList by remember { mutableStateOf<List<PcLink.Root>>(emptyList()) }
    var listing by remember { mutableStateOf<PcLink.Listing?>(null) }   // null = roots view
    var err by remember { mutableStateOf("") }
    // Starts true so the first frame shows "Looking for the PC…" instead of an empty roots list.
    var busy by remember { mutableStateOf(true) }
    var job by remember { mutableStateOf("") }
    // Its only role is to change, which restarts the LaunchedEffect that re-fetches the current
    // view.
    var tick by remember { mutableIntStateOf(0) }
    // Holds the delayed clearer of the job text, so a new upload batch can cancel it before an old
    // timer wipes the new progress line.
    var clearJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // Single fetch routine used by every action. `dir` null or empty ⇒ drive roots.
    fun load(dir: String?) {
        // Resets busy and err before the request, so a stale error does not stay on screen while
        // the new fetch is in flight.
        scope.launch {
            busy = true; err = ""
            try {
                if (!dir.isNullOrEmpty()) {
                    listing = PcLink.list(dir)
                } else {
                    // hello() returns a pair of the PC name and its drive roots; setting listing
                    // to null switches the UI to the roots view.
                    val h = PcLink.hello(); pcName = h.first; rootsList = h.second; listing = null
                }
            } catch (e: Throwable) {
                // Only PcError messages are shown as they are; any other throwable gets the fixed
                // not-connected hint.
                err = (e as? PcLink.PcError)?.message ?: "PC not connected — open NxT PrO on the PC and turn on AviAndo or Mirror (USB / Wireless debugging)."
            }
            // Runs after success and failure alike, because the catch above takes every throwable.
            busy = false
        }
    }
    // Also runs on first composition, which makes the initial fetch. listing?.dir is null in the
    // roots view, so load fetches the roots again.
    androidx.compose.runtime.LaunchedEffect(PcLink.port, PcLink.key, tick) { load(listing?.dir) }
    // reload and retry do the same thing: both bump tick so the effect above re-fetches.
    fun reload() { tick++ }
    fun retry() { tick++ }

    fun navigateUp() {
        val d = listing
        if (d == null) { onClose(); return }                 // at drives view → close window
        // Example: "C:\Users\me\" trims to "C:\Users\me" with its last separator at index 8, so
        // load gets "C:\Users" plus sep; "C:\Users" has its separator at index 2 and "C:\" trims
        // to "C:" with -1, and both go to the roots view.
        val up = d.dir.trimEnd('\\', '/')
        val slash = up.lastIndexOfAny(charArrayOf('\\', '/'))
        // listing is cleared at once, so the roots view shows before hello() returns.
        if (slash <= 2) { listing = null; err = ""; load(null) }   // top of a drive → roots view
        else load(up.substring(0, slash).trimEnd('\\', '/') + d.sep)
    }

    // "From phone to this PC folder" → pick file(s) on the phone, stream each to PC.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val d = listing?.dir ?: return@rememberLauncherForActivityResult
        // A cancelled picker gives an empty list. The line above also returns in the roots view,
        // because an upload needs a target folder.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // Cancels a pending six-second clear left by an earlier batch.
            clearJob?.cancel()
            var ok = 0; var fail = 0
            // Files are sent in order. A file without a display name is named from the current
            // time.
            uris.forEachIndexed { i, src ->
                val name = FileDrop.displayName(ctx, src) ?: "file_${System.currentTimeMillis()}"
                job = "To PC ${i + 1}/${uris.size}: $name"
                // uploadToDir reports failure through its result instead of throwing. Its callback
                // gives bytes sent g and total t, which pct turns into a percentage.
                val r = PcLink.uploadToDir(src, ctx, d, name) { g, t -> job = "To PC ${i + 1}/${uris.size}: $name ${pct(g, t)}" }
                // err keeps only the last failure message, and the batch goes on with the next
                // file.
                if (r.ok) ok++ else { fail++; err = r.error ?: "send failed" }
            }
            job = if (fail == 0) "Sent ${ok} file(s) to PC." else "Sent ${ok}, ${fail} failed."
            // Reloads the target folder, then clears the summary after 6 seconds unless a new
            // batch cancels clearJob first.
            load(d); clearJob = scope.launch { delay(6_000); job = "" }
        }
    }

    FloatingWindow(
        title = "💻 PC" + if (pcName.isNotBlank()) " · $pcName" else "",
        onClose = onClose,
        tag = "fw_pcfiles",
    ) {
        Column(Modifier.fillMaxSize().background(Color.White).padding(8.dp)) {
            // ── Toolbar: ↑ up / breadcrumb path / ⟳ reload ──────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                Btn("↑", "pc_up") { navigateUp() }
                Text(listing?.dir ?: "Drives", color = Ink, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp))
                Btn("⟳", "pc_reload") { reload() }
            }
            if (job.isNotEmpty())
                Text(job, color = Blue, fontSize = 11.sp, modifier = Modifier.padding(vertical = 2.dp).testTag("pc_job"))

            // ── The list (or a connect problem) ──────────────────────────────────
            Box(Modifier.weight(1f).fillMaxWidth().background(Pane)) {
                // Branch order matters. The placeholder shows only while nothing has loaded yet,
                // and the error screen replaces only the roots view; an error while a folder is
                // shown appears under the list instead.
                when {
                    // Once roots have loaded, a refresh keeps showing them while busy rather than
                    // the placeholder.
                    busy && listing == null && rootsList.isEmpty() ->
                        Text("Looking for the PC…", color = Sub, modifier = Modifier.align(Alignment.Center))
                    err.isNotEmpty() && listing == null -> {
                        Column(Modifier.align(Alignment.Center).padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(err, color = Bad, fontSize = 13.sp, modifier = Modifier.testTag("pc_err"))
                            Text("Try again", color = Color.White, fontSize = 13.sp,
                                modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(4.dp))
                                    .background(Blue).clickable { retry() }
                                    .padding(horizontal = 14.dp, vertical = 8.dp).testTag("pc_retry"))
                        }
                    }
                    listing == null -> LazyColumn(Modifier.fillMaxSize().testTag("pc_roots")) {
                        // Rows are keyed by drive letter. Used percent example: total 500 and free
                        // 125 give (375*100)/500 = 75; a total of 0 gives 0, which avoids dividing
                        // by zero.
                        items(rootsList, key = { it.letter }) { r ->
                            val pct = if (r.total > 0) (((r.total - r.free) * 100) / r.total).toInt() else 0
                            // A drive row opens its root as "X:\".
                            Row(Modifier.fillMaxWidth().clickable { load("${r.letter}:\\") }.padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text("💽", fontSize = 18.sp, modifier = Modifier.padding(end = 6.dp))
                                Column(Modifier.weight(1f)) {
                                    Text("Local Disk (${r.letter}:)", color = Ink, fontSize = 13.sp)
                                    Text("${FileDrop.human(r.free)} free of ${FileDrop.human(r.total)}  ·  $pct% used",
                                        color = Sub, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    else -> LazyColumn(Modifier.fillMaxSize().testTag("pc_list")) {
                        // listing is non-null here because the branch above handles null. Rows are
                        // keyed by path, and only directories react to a click; files are only
                        // listed.
                        items(listing!!.items, key = { it.path }) { f ->
                            Row(Modifier.fillMaxWidth().clickable { if (f.dir) load(f.path) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(if (f.dir) "📁" else "📄", fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
                                Text(f.name, color = Ink, fontSize = 13.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                // Directories show a chevron where files show their formatted
                                // size.
                                Text(if (f.dir) "›" else FileDrop.human(f.size), color = Sub, fontSize = 12.sp,
                                    modifier = Modifier.padding(horizontal = 6.dp))
                            }
                        }
                    }
                }
            }
            // Shows an error below the list when a folder is already on screen, so the list stays
            // visible.
            if (err.isNotEmpty() && listing != null)
                Text(err, color = Bad, fontSize = 11.sp, maxLines = 2)

            // ── Bottom action row ─────────────────────────────────────────────────
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Offered only in folder view, matching the picker callback's early return when
                // there is no open folder.
                if (listing != null)
                    Text("⬆ From phone to this PC folder", color = Color.White, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Blue)
                            .clickable { picker.launch(arrayOf("*/*")) }
                            .padding(horizontal = 10.dp, vertical = 7.dp).testTag("pc_put"))
                Spacer(Modifier.weight(1f))
                Text("USB / Wireless · while AviAndo or Mirror is on", color = Sub, fontSize = 10.sp)
            }
        }
    }
}

internal val Ink = Color(0xFF1B1F3B); internal val Sub = Color(0xFF607D8B)
private val Blue = Color(0xFF0067C0); private val Pane = Color(0xFFF3F5F8); private val Bad = Color(0xFFC62828)

/**
 * For example, g=512 and t=2048 give "25%". The value is clamped to 0–100, and when the total is
 * unknown (t ≤ 0) the raw byte count is formatted instead.
 */
internal fun pct(g: Long, t: Long) = if (t > 0) "${(g * 100 / t).coerceIn(0, 100)}%" else FileDrop.human(g)

/**
 * A small clickable text button in the accent colour. The tag lets UI tests find it.
 */
@Composable
internal fun Btn(label: String, tag: String, onClick: () -> Unit) {
    Text(label, color = Blue, fontSize = 15.sp,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp).testTag(tag))
}

// ---- helpers of the state-holder generation (PcFilesListContent, PcFilesRootsContent, …) ----

/** Loads a PC folder, or the drives when [path] is null or empty. */
internal fun loadFolder(scope: CoroutineScope, loading: MutableState<Boolean>, err: MutableState<String>, name: MutableState<String>,
    roots: MutableState<List<PcLink.Root>>, listing: MutableState<PcLink.Listing?>, path: String?) {
    // Does the same work as the window's local load, but writes into the holders passed in and
    // uses PcLink.NOT_CONNECTED as the fallback message.
    scope.launch {
        loading.value = true; err.value = ""
        try {
            // A null or empty path fetches the roots and clears the listing, which selects the
            // roots view.
            if (path.isNullOrEmpty()) { val h = PcLink.hello(); name.value = h.first; roots.value = h.second; listing.value = null }
            else listing.value = PcLink.list(path)
        } catch (e: Throwable) {
            err.value = (e as? PcLink.PcError)?.message ?: PcLink.NOT_CONNECTED
        }
        loading.value = false
    }
}

/**
 * These one-line helpers read or write the given holder directly, so callers outside the
 * composable can update the window's shared state.
 */
internal fun readListing(s: MutableState<PcLink.Listing?>): PcLink.Listing? = s.value
internal fun setJob(s: MutableState<String>, v: String) { s.value = v }
internal fun setError(s: MutableState<String>, v: String) { s.value = v }
/**
 * Returns a progress callback built from UploadProgress around the given job-text holder.
 */
internal fun jobProgress(s: MutableState<String>): (Long, Long) -> Unit = UploadProgress(s)
internal fun downloadProgress(s: MutableState<String>): (Long, Long) -> Unit = PcFilesTransferProgress(s)
/**
 * Returns the click action built by PcFilesOpenFolderAction for item i, using the same holders
 * that loadFolder writes.
 */
internal fun openItemAction(i: PcLink.Item, scope: CoroutineScope, loading: MutableState<Boolean>, err: MutableState<String>, name: MutableState<String>,
    roots: MutableState<List<PcLink.Root>>, listing: MutableState<PcLink.Listing?>): () -> Unit =
    PcFilesOpenFolderAction(i, scope, loading, err, name, roots, listing)

@Composable
internal fun LazyItemScope.emptyListMessage() = `ComposableSingletons$PcFilesUiKt`.lambda_1(this)
