/*
 * Copies or moves completed downloads and finished torrents into a user-picked Storage Access
 * Framework tree, one item at a time, reporting progress and a cause breakdown through
 * ProgressHub. The inner moveTo checks for a persisted write grant, then defines local helpers
 * that share its counters, cached folder listings and the current item's name and size. Each id
 * goes through runOne, which takes the torrent or plain-download path and writes through copyOne;
 * copyOne stages the source bytes in the cache via bridge and openSrc's chain of fallbacks before
 * creating the destination document. Failed ids get one retry pass, then a summary is stored, the
 * hub is completed or failed, and the list is persisted.
 */
package com.norletia.pro.downloads

import android.content.ContentUris
import android.content.Context
import android.content.UriPermission
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.norletia.pro.filedrop.FileDrop
import com.norletia.pro.torrent.TorrentCore
import com.norletia.pro.torrent.TorrentDl
import com.norletia.pro.ui.components.ProgressHub

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

// ── Copy/move engine ──────────────────────────────────────

internal suspend fun CoroutineScope.moveTo(
    ctx: Context, tree: Uri, ids: Collection<String>, copyOnly: Boolean,
    torrents: List<TorrentCore.TItem>,
): Pair<Int, Int> {
    val resolver = ctx.contentResolver
    // treeDocId is the picked tree's root document id; treeDocUri is the document that single
    // files are created under.
    val treeDocId = DocumentsContract.getTreeDocumentId(tree)
    val treeDocUri = DocumentsContract.buildDocumentUriUsingTree(tree, treeDocId)
    // copied and failed are shared by every helper and by the retry pass; their final values are
    // the returned pair.
    var copied = 0; var failed = 0
    val failReasons = HashMap<String, Int>()
    // Tallies failure causes by key so the summary can show counts such as 2×create_fail.
    fun reason(r: String) { failReasons[r] = (failReasons[r] ?: 0) + 1 }
    // Null for grants whose URI is not a tree URI, so the coverage checks below skip those grants.
    fun permRoot(p: UriPermission): String? =
        runCatching { DocumentsContract.getTreeDocumentId(p.uri) }.getOrNull()
    // Blocks the current thread; an interrupt just ends the wait early.
    fun nap(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }
    val perms: List<UriPermission> =
        try { resolver.persistedUriPermissions } catch (_: Throwable) { emptyList() }
    // Preflight: a persisted write grant on this tree. Without it every create
    // throws SecurityException and reads "0 copied · N failed" with no cause.
    val grantOk = runCatching { resolver.persistedUriPermissions }.isFailure || perms.any {
        it.isWritePermission && (it.uri == tree || permRoot(it) == treeDocId)
    }
    // Thrown before ProgressHub.begin, so no progress entry is started and nothing is counted.
    if (!grantOk) throw SecurityException("NO_WRITE_PERMISSION")

    // When true, short pauses are added between files and before each progress update; any error
    // from the check counts as not on SD.
    val onSd = try { FileDrop.treeOnSd(tree) } catch (_: Throwable) { false }
    // One listing per destination folder, then maintained locally so a big
    // folder is never re-listed per file.
    val dirNames = HashMap<String, HashSet<String>>()
    // Shared across copyOne calls, so refusals on consecutive items add up toward the re-list
    // threshold.
    var streak = 0  // consecutive createDocument refusals
    // All-files access (API 30+). Gates the filesystem fallbacks below; below
    // API 30 the permission doesn't exist and direct File access is attempted.
    val allFiles = if (Build.VERSION.SDK_INT >= 30) {
        try { Environment.isExternalStorageManager() } catch (_: Throwable) { false }
    } else true
    // Set by runOne for a plain download before its copy starts; read by openSrc for the
    // MediaStore lookup.
    var curName: String? = null; var curSize = 0L
    // Counts the last exception class name seen each time openSrc gives up on every route.
    val openReasons = HashMap<String, Int>()
    // Holds the staged copies; copyOne deletes each one after use.
    val gateway = File(ctx.cacheDir, "copy-bridge").apply { mkdirs() }
    val idList = ids.toList()
    val hubKey = "dl-move"

    // Lowercased display names of the folder's children; any query failure yields an empty set, so
    // no name is treated as taken.
    fun listNames(dir: Uri): HashSet<String> {
        val names = HashSet<String>()
        runCatching {
            resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(dir)),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
            )?.use { c ->
                while (c.moveToNext()) c.getString(0)?.let { names.add(it.lowercase()) }
            }
        }
        return names
    }
    // Cached per folder URI string; copyOne adds names as it writes, so later files in the same
    // folder see earlier ones without re-querying.
    fun namesFor(dir: Uri): HashSet<String> = dirNames.getOrPut(dir.toString()) { listNames(dir) }

    // Routes a plain document URI through a persisted read TREE grant covering it.
    fun resolveSrc(uri: Uri): Uri {
        if (uri.scheme != "content") return uri
        try {
            // Only plain document URIs are rerouted; URIs already carrying a tree segment are
            // returned as they are.
            if (DocumentsContract.isDocumentUri(ctx, uri) && !uri.toString().contains("/tree/")) {
                val docId = DocumentsContract.getDocumentId(uri)
                for (p in perms) {
                    val root = permRoot(p)
                    if (root == null || !p.isReadPermission || uri.authority != p.uri.authority) continue
                    // Covered when the doc id equals the grant's root, lies below it after a
                    // slash, or the root is a bare volume id ending in a colon; e.g. root primary:
                    // covers primary:Download/a.mp4. The first covering grant wins.
                    if (docId == root || docId.startsWith("$root/") ||
                        docId.startsWith(root.trimEnd(*charArrayOf()) + "/") ||
                        (root.endsWith(":") && docId.startsWith(root))
                    ) return DocumentsContract.buildDocumentUriUsingTree(p.uri, docId)
                }
            }
        } catch (_: Throwable) {}
        return uri
    }
    // Document URIs yield their document id, tree-only URIs their tree root id, and anything else
    // null.
    fun docIdOf(uri: Uri): String? = runCatching {
        when {
            uri.toString().contains("/document/") -> DocumentsContract.getDocumentId(uri)
            uri.toString().contains("/tree/") -> DocumentsContract.getTreeDocumentId(uri)
            else -> null
        }
    }.getOrNull()
    // Splits e.g. primary:Download/a.mp4 into volume primary and path Download/a.mp4; if either
    // part is empty there is no file.
    fun docIdToFile(docId: String?): File? {
        if (docId == null) return null
        val volume = docId.substringBefore(':', "")
        val path = docId.substringAfter(':', "")
        if (volume.isEmpty() || path.isEmpty()) return null
        // The primary volume maps to external storage; other volumes are tried under
        // /storage/<volume>/ and then as a relative path.
        val cands = if (volume.equals("primary", true)) listOf(File(Environment.getExternalStorageDirectory(), path))
            else listOf(File("/storage/$volume/$path"), File("$volume/$path"))
        // Only a readable, non-empty regular file is accepted; a zero-length file falls through to
        // the provider routes.
        return cands.firstOrNull { f ->
            runCatching { f.isFile && f.length() > 0L && f.canRead() }.getOrDefault(false)
        }
    }
    // A readable local File behind the URI, if any (file:// or external storage documents).
    fun srcFile(uri: Uri): File? = when {
        uri.scheme == "file" -> File(uri.path ?: "").takeIf { it.canRead() }
        uri.scheme == "content" && uri.authority == "com.android.externalstorage.documents" ->
            docIdToFile(docIdOf(uri))
        else -> null
    }
    // A MediaStore entry matched by name, preferring the same folder, then the same size.
    fun recoverMediaUri(uri: Uri, name: String?, size: Long): Uri? {
        // RELATIVE_PATH and getExternalVolumeNames need API 29, so older devices skip this
        // recovery.
        if (Build.VERSION.SDK_INT < 29) return null
        val docId = docIdOf(uri)
        // The name comes from the doc id's last segment, falling back to the item's file name;
        // with neither, there is nothing to search for.
        val targetName = docId?.substringAfterLast('/')?.substringAfter(':')
            ?.takeIf { it.isNotBlank() } ?: name ?: return null
        // The doc id's folder with a trailing slash, matching MediaStore RELATIVE_PATH form:
        // primary:Download/a.mp4 gives Download/. A top-level doc gives an empty string; no doc id
        // gives null.
        val targetDir = docId?.substringAfter(':', "")?.substringBeforeLast('/', "")
            ?.let { if (it.isEmpty()) "" else "$it/" }
        val volumes = try { MediaStore.getExternalVolumeNames(ctx).toList() }
            catch (_: Throwable) { listOf(MediaStore.VOLUME_EXTERNAL) }
        // On each volume the Video collection is searched before the general Files collection.
        for (volume in volumes) for (collection in listOf(
            MediaStore.Video.Media.getContentUri(volume),
            MediaStore.Files.getContentUri(volume),
        )) {
            try {
                resolver.query(collection, arrayOf(
                    "", MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE,
                ), "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(targetName), null)
                    ?.use { cursor ->
                        var firstOfName: Uri? = null
                        while (cursor.moveToNext()) {
                            val candidate = ContentUris.withAppendedId(collection, cursor.getLong(0))
                            val relPath = cursor.getString(1) ?: ""
                            val candidateSize = cursor.getLong(2)
                            // Per row, a folder match wins first, then an equal size when the size
                            // is known; otherwise the first row with that name is remembered.
                            if (targetDir != null && relPath.equals(targetDir, true)) return candidate
                            if (size > 0L && candidateSize == size) return candidate
                            if (firstOfName == null) firstOfName = candidate
                        }
                        // A name-only match is used only when there is no folder to compare; with
                        // a known folder and no folder or size match, the search moves on to the
                        // next collection.
                        if (firstOfName != null && targetDir == null) return firstOfName
                    }
            } catch (_: Throwable) {}
        }
        return null
    }
    // The same document rebuilt against each persisted read tree grant that covers it.
    fun treeRewriteUris(uri: Uri): List<Uri> {
        // Unlike resolveSrc, this returns a rewrite for every covering read grant, and also
        // handles tree URIs; a URI without a document id gives none.
        val docId = docIdOf(uri) ?: return emptyList()
        return perms
            .filter { it.isReadPermission && it.uri.authority == uri.authority }
            .mapNotNull { grant ->
                val root = permRoot(grant)
                if (root != null && (docId == root || docId.startsWith(root.trimEnd(*charArrayOf()) + "/") ||
                        (root.endsWith(":") && docId.startsWith(root)))
                ) runCatching { DocumentsContract.buildDocumentUriUsingTree(grant.uri, docId) }.getOrNull()
                else null
            }
    }
    fun openSrc(src: Uri): InputStream? {
        // File URIs open directly, with no retries or fallbacks.
        if (src.scheme == "file") return runCatching { FileInputStream(File(src.path ?: "")) }.getOrNull()
        // With all-files access, the underlying file is tried first, bypassing the provider.
        if (allFiles) srcFile(src)?.let { f -> runCatching { FileInputStream(f) }.getOrNull()?.let { return it } }
        // candidates: the stored doc URI; the same doc routed through a tree
        // grant; the doc rebuilt against every covering read grant; and a
        // MediaStore entry resolved by name and size.
        val candidates = linkedSetOf(src, resolveSrc(src))
        candidates += treeRewriteUris(src)
        recoverMediaUri(src, curName, curSize)?.let { candidates += it }
        var lastReason = "no_stream"
        // Three rounds over all candidates, waiting 0, 200 and 400 ms before each; every candidate
        // is tried as a stream, then a file descriptor, then an asset file descriptor.
        for (attempt in 0 until 3) {
            if (attempt > 0) nap(attempt * 200L)
            for (uri in candidates) {
                try { resolver.openInputStream(uri)?.let { return it } }
                catch (t: Throwable) { lastReason = t.javaClass.simpleName }
                try { resolver.openFileDescriptor(uri, "")?.let { fd -> return ParcelFileDescriptor.AutoCloseInputStream(fd) } }
                catch (_: Throwable) {}
                try { resolver.openAssetFileDescriptor(uri, "")?.let { return it.createInputStream() } }
                catch (_: Throwable) {}
            }
        }
        // One last direct-file attempt after a 300 ms pause, in case the file became readable.
        if (allFiles) {
            nap(300)
            srcFile(src)?.let { f -> runCatching { FileInputStream(f) }.getOrNull()?.let { return it } }
        }
        // Counted only when every route has failed.
        openReasons[lastReason] = (openReasons[lastReason] ?: 0) + 1
        return null
    }
    // Copy the source bytes into our own cache dir first; the destination is
    // then written from that closed local file.
    fun bridge(open: () -> InputStream?, key: String): File? {
        val f = File(gateway, key.replace(Regex(""), "_"))
        try {
            // A null stream returns before the staging file is created; a failure during the copy
            // deletes the partial file.
            val input = open() ?: return null
            // Both streams are closed before the file is returned, so the destination write reads
            // a complete local file.
            input.use { i -> FileOutputStream(f).use { o -> i.copyTo(o, 256 * 1024) } }
            return f
        } catch (_: Throwable) {
            f.delete()
            return null
        }
    }
    // Ask the source provider to copy the document itself into the tree root.
    fun providerCopy(src: Uri): Boolean {
        if (src.scheme != "content") return false
        val srcCanon = resolveSrc(src)
        return try {
            // Only document URIs on the same authority as the tree qualify.
            if (!DocumentsContract.isDocumentUri(ctx, srcCanon) || srcCanon.authority != tree.authority) return false
            val flags = resolver.query(srcCanon, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getInt(0) else 0 } ?: 0
            // Copy is attempted when the document advertises FLAG_SUPPORTS_COPY, and for the
            // external storage provider regardless of flags.
            if ((flags and DocumentsContract.Document.FLAG_SUPPORTS_COPY) == 0 &&
                srcCanon.authority != "com.android.externalstorage.documents") return false
            // Success means a new document came back; it lands at the tree root and bypasses
            // copyOne, so the name cache is not updated.
            DocumentsContract.copyDocument(resolver, srcCanon, treeDocUri) != null
        } catch (_: Throwable) { false }
    }
    // Already in place: the source doc's parent is the target folder.
    fun alreadyThere(src: Uri): Boolean = try {
        val docId = DocumentsContract.getDocumentId(resolveSrc(src))
        // Compares the doc id up to its last slash with the tree id, e.g. primary:Download/a.mp4
        // against tree primary:Download.
        src.authority == tree.authority && docId.substringBeforeLast('/') == treeDocId.trimEnd(*charArrayOf())
    } catch (_: Throwable) { false }

    ProgressHub.begin(hubKey, if (copyOnly) "Copying files" else "Moving files", "0/${idList.size} files", 0)
    val failedIds = ArrayList<String>()
    var retrying = false
    fun finish() {
        if (onSd) nap(120)
        // In the retry pass, failed was reduced by the retried count, so progress follows copied
        // alone: 10 ids, 7 copied in the first pass gives 70% and rises as retries succeed.
        val listRowsDone = if (retrying) copied else copied + failed
        // coerceAtLeast(1) avoids division by zero on an empty list; the cap at 99 leaves 100% to
        // complete().
        val pct = ((listRowsDone * 100) / idList.size.coerceAtLeast(1)).coerceAtMost(99)
        val lbl = (if (retrying) "retry · " else "") + "$copied$failed fail / ${idList.size}"
        ProgressHub.update(hubKey, pct, lbl)
    }
    // Shared writer: stage the source locally, create a uniquely named doc
    // (octet-stream first, then the item's own MIME), stream the staged file
    // into it. After 3 consecutive create refusals, pause and re-list the folder.
    // A doc whose write fails is deleted again.
    fun copyOne(dest: Uri, mime: String, origName: String, phaseKey: String, open: () -> InputStream?): Uri? {
        val cleaned = DlNames.safeFileName(origName.trimStart(*charArrayOf()))
        // An extension from the MIME type is added only when the cleaned name has none.
        val safe = if (DlNames.extOf(cleaned).isNotEmpty()) cleaned
                   else DlNames.extForMime(mime)?.let { "$cleaned.$it" } ?: cleaned
        var names = namesFor(dest)
        // Staged once per item before any create attempt, so all five attempts reuse the same
        // local file.
        val stage = bridge(open, phaseKey) ?: run { reason("source_unreadable"); return null }
        try {
            // distinct() avoids a second identical create when the item's MIME is already
            // octet-stream.
            val mimes = listOf("application/octet-stream", mime).distinct()
            var createFail = true
            for (attempt in 0 until 5) {
                if (attempt > 0) nap(300L * attempt * attempt)   // 300ms,1.2s,2.7s,4.8s
                // After three empty creates in a row, possibly spanning items, waits a second and
                // replaces the cached listing, since it may lack names the provider already holds.
                if (streak >= 3) {
                    nap(1000)
                    val fresh = listNames(dest)
                    dirNames[dest.toString()] = fresh
                    names = fresh
                    streak = 0
                }
                // Checked against the lowercased cache, so names that differ only in case count as
                // taken.
                val probe = DlNames.uniqueName(safe) { it.lowercase() in names }
                val made = mimes.firstNotNullOfOrNull { m ->
                    runCatching { DocumentsContract.createDocument(resolver, dest, m, probe) }.getOrNull()
                }
                if (made == null) { streak++; createFail = true; continue }
                streak = 0
                val wrote = try {
                    FileInputStream(stage).use { src ->
                        (resolver.openOutputStream(made, "") ?: throw IOException("no output"))
                            .use { out -> src.copyTo(out, 256 * 1024) }
                    }
                    // The name is recorded only after the write succeeds.
                    names.add(probe.lowercase())
                    true
                } catch (_: Throwable) { false }
                if (wrote) {
                    // Also record the provider's own name in case it normalized.
                    runCatching {
                        resolver.query(made, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { names.add(it.lowercase()) } }
                    }
                    return made
                }
                // A failed write removes the new document; createFail becomes false, so the final
                // reason reflects the last attempt's outcome.
                runCatching { DocumentsContract.deleteDocument(resolver, made) }
                createFail = false
            }
            reason(if (createFail) "create_fail" else "write_fail")
            return null
        } finally {
            // The staged file is deleted on every exit, including the successful return.
            stage.delete()
        }
    }
    // One item's failure never aborts the rest of the batch; returns true when it didn't fail.
    fun runOne(idx: Int, id: String): Boolean {
        // Every failure path increments failed, so an unchanged count means the item succeeded.
        val fail0 = failed
        try {
            if (TorrentDl.isTorrent(id)) {
                val item = torrents.firstOrNull { it.hash == TorrentDl.hash(id) }
                // A torrent qualifies when finished, or when done has reached a positive total,
                // and it must list files.
                if (item == null || (!item.finished && (item.total <= 0L || item.done < item.total)) || item.files.isEmpty()) {
                    failed++; reason("not_completed")
                } else {
                    val dl = TorrentDl.toDl(item)
                    val single = item.files.size == 1
                    // A multi-file torrent gets its own folder under the tree.
                    val dir = if (single) treeDocUri
                        else DocumentsContract.createDocument(resolver, treeDocUri, "vnd.android.document/directory", dl.title)
                    var ok = dir != null
                    if (dir == null) reason("create_fail")
                    var firstDoc: Uri? = null
                    if (dir != null) {
                        // Only wanted files are copied; j indexes the wanted files and keeps each
                        // staging key distinct.
                        for ((j, f) in item.files.filter { it.wanted }.withIndex()) {
                            val file = File(item.savePath, f.path)
                            // Multi-file names drop the first path segment and flatten the rest,
                            // e.g. Show/S1/e1.mkv becomes S1_e1.mkv.
                            val name = if (single) file.name else f.path.substringAfter('/').replace('/', '_')
                            val doc = runCatching {
                                copyOne(dir, TorrentDl.mimeOf(f.path), name, "$idx-$j") { FileInputStream(file) }
                            }.getOrNull()
                            // The first file that fails stops this torrent; files already written
                            // stay in place.
                            if (doc == null) { ok = false; break }
                            if (firstDoc == null) firstDoc = doc
                            if (onSd) nap(100)
                        }
                    }
                    when {
                        !ok -> failed++
                        copyOnly -> copied++
                        else -> {
                            // On a move, the torrent is handed to the remover and a new row marked
                            // moved is prepended, pointing at the single file's doc or the folder.
                            NorletiaDownloads.torrentRemover(item.hash)
                            val doneItem = dl.copy(id = UUID.randomUUID().toString(), source = "moved",
                                contentUri = (if (single) firstDoc else dir).toString(),
                                createdAt = System.currentTimeMillis())
                            NorletiaDownloads._items.update { listOf(doneItem) + it }
                            copied++
                        }
                    }
                }
            } else {
                val item = NorletiaDownloads._items.value.firstOrNull { it.id == id }
                val contentUri = item?.contentUri
                // A plain download needs a content URI and COMPLETED status.
                if (item == null || contentUri == null || item.status != DlStatus.COMPLETED) {
                    failed++; reason("not_completed")
                } else {
                    val uri = Uri.parse(contentUri)
                    // Set before copyOne so openSrc's MediaStore fallback can match by this name
                    // and size.
                    curName = item.fileName; curSize = item.totalBytes
                    when {
                        // In copy mode an item already in the folder counts as copied without
                        // writing, then a provider-side copy is tried before the general writer.
                        copyOnly && alreadyThere(uri) -> copied++
                        copyOnly && providerCopy(uri) -> copied++
                        else -> {
                            val doc = copyOne(treeDocUri, item.mime.ifBlank { "application/octet-stream" },
                                item.fileName, "$idx") { openSrc(uri) }
                            when {
                                doc == null -> failed++
                                copyOnly -> copied++
                                else -> {
                                    // Move: remove the source, then point the row at the new doc.
                                    try {
                                        // Errors deleting the source are ignored; the row is still
                                        // repointed because the copy exists.
                                        if (uri.scheme == "file") File(uri.path ?: "").delete()
                                        else resolver.delete(uri, null, null)
                                    } catch (_: Throwable) {}
                                    NorletiaDownloads.update(id) { it.copy(contentUri = doc.toString()) }
                                    copied++
                                }
                            }
                        }
                    }
                }
            }
        } catch (t: CancellationException) { throw t
        } catch (t: Throwable) { failed++; reason("error:${t.javaClass.simpleName}")
        } finally { finish() }
        return failed == fail0
    }

    // Ids run in order; the index keeps staging keys distinct.
    for ((idx, id) in idList.withIndex()) {
        if (!runOne(idx, id)) failedIds += id
    }
    // One retry pass over the failed ids after a settling nap, with fresh
    // destination listings.
    if (failedIds.isNotEmpty()) {
        retrying = true
        nap(1500)
        dirNames.clear()
        val toRetry = failedIds.toList()
        // The retried ids are removed from failed so the retry pass recounts them, and reasons are
        // cleared so the summary describes only the retry. Retry indices start at idList.size,
        // keeping staging keys apart from the first pass.
        failed -= toRetry.size
        failReasons.clear(); openReasons.clear()
        // Results are not collected into failedIds, so there is no third pass.
        for ((j, id) in toRetry.withIndex()) runOne(idList.size + j, id)
    }
    // One-line diagnosis of how the failures split across causes.
    val why = if (failReasons.isEmpty()) "" else " (" + failReasons.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.value}×${it.key}" } +
        (if (openReasons.isEmpty()) "" else "; open: " + openReasons.entries.joinToString(", ") { "${it.value}×${it.key}" }) +
        (if (!allFiles) "; no all-files access" else "") + ")"
    NorletiaDownloads.lastCopySummary = if (failed > 0) "$copied copied · $failed failed$why" else "$copied copied"
    if (failed > 0) ProgressHub.fail(hubKey, "$copied copied · $failed failed of ${idList.size}$why")
    else ProgressHub.complete(hubKey)
    // Persisted after both passes, so moved rows and repointed URIs are saved together.
    NorletiaDownloads.persist()
    return copied to failed
}

/** Copies (or moves) finished downloads into a SAF tree; returns how many were copied. */
suspend fun NorletiaDownloads.copyTo(ctx: Context, ids: List<String>, tree: Uri, deleteOriginal: Boolean): Int {
    // deleteOriginal is inverted into copy-only mode; with no torrent list, torrent ids fail as
    // not_completed. Only the copied count is returned.
    return coroutineScope { this.moveTo(ctx, tree, ids, !deleteOriginal, emptyList()) }.first
}

/**
 * The copy flag is passed through unchanged, and both counts are returned.
 */
suspend fun NorletiaDownloads.moveTo(ctx: Context, ids: List<String>, tree: Uri, torrents: List<com.norletia.pro.torrent.TorrentCore.TItem>, copy: Boolean): Pair<Int, Int> =
    coroutineScope { this.moveTo(ctx, tree, ids, copy, torrents) }
