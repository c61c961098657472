package com.norletia.pro.filedrop

import android.content.Context
import android.provider.DocumentsContract
import java.io.File

/** Permanently deletes the given items and drops them from the recent history.
 *  Returns (removed, failed). */
fun deleteItems(items: List<FileDrop.Item>, ctx: Context): Pair<Int, Int> {
    val cr = ctx.contentResolver
    var ok = 0; var bad = 0
    for (it0 in items) {
        val good = try {
            when {
                // pure-File recent → real delete
                FileDrop.isFs(it0.docId) -> {
                    // Strip the "fs:" prefix to get the filesystem path.
                    val f = File(it0.docId!!.removePrefix("fs:"))
                    // Directories need a recursive delete, because File.delete fails on a
                    // non-empty directory.
                    if (f.isDirectory) f.deleteRecursively() else f.delete()
                }
                // document URI of whatever provider
                it0.uri != null && DocumentsContract.isDocumentUri(ctx, it0.uri) ->
                    DocumentsContract.deleteDocument(cr, it0.uri)
                // tree-derived item
                it0.tree != null && it0.docId != null ->
                    DocumentsContract.deleteDocument(
                        cr, DocumentsContract.buildDocumentUriUsingTree(it0.tree, it0.docId))
                // plain file URI
                it0.uri != null && it0.uri.scheme == "file" ->
                    File(it0.uri.path ?: "").delete()
                // Counts as removed only when the resolver reports at least one deleted row.
                it0.uri != null -> cr.delete(it0.uri, null, null) > 0
                else -> false
            }
        } catch (_: Throwable) { false }
        // A thrown exception counts as a failure, and the loop carries on with the remaining
        // items.
        if (good) ok++ else bad++
    }
    // remove the now-gone entries from history so they don't linger
    try {
        val dead = items.map { FileDrop.key(it) }.toSet()
        val keep = FileDrop.recents(ctx).filter { FileDrop.key(it) !in dead }
        // History is cleared and rewritten with the survivors. Errors here never change the
        // returned counts.
        FileDrop.prefs(ctx).edit().remove("recent").apply()
        if (keep.isNotEmpty()) FileDrop.remember(ctx, keep)
    } catch (_: Throwable) {}
    return ok to bad
}
