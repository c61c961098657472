package com.norletia.pro.saved

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runtime store for Saved Pages: archive files + index persistence + share.
 */
internal object SavedPages {
    private const val TAG = "NorletiaSavedPages"

    fun dir(ctx: Context): File =
        File(ctx.filesDir, "saved_pages").apply { mkdirs() }

    private fun indexFile(ctx: Context) = File(dir(ctx), "index.json")

    /** Is this file URL one of OUR saved archives? The containment check lives
     *  in SavedPagesIndex. */
    fun isSavedArchiveUrl(ctx: Context, url: String?): Boolean =
        SavedPagesIndex.isSavedArchiveUrl(url, dir(ctx).absolutePath)

    private val _pages = MutableStateFlow<List<SavedPage>>(emptyList())
    val pages: StateFlow<List<SavedPage>> = _pages.asStateFlow()

    @Volatile private var loaded = false

    /** Load index.json → the flow (drops rows whose archive file is missing). */
    @Synchronized
    fun load(ctx: Context) {
        // The flag is set before reading, so a failed or empty read is never retried in this
        // process.
        if (loaded) return
        loaded = true
        val raw = try { indexFile(ctx).takeIf { it.exists() }?.readText() } catch (_: Throwable) { null }
        // Rows with missing archives leave the flow now but stay in index.json until the next
        // persist.
        _pages.value = SavedPagesIndex.fromJson(raw).filter { File(dir(ctx), it.fileName).exists() }
    }

    @Synchronized
    private fun persist(ctx: Context, list: List<SavedPage>) {
        // The flow updates first, so the UI reflects the change even if the disk write fails.
        _pages.value = list
        try {
            // Writing a temp file then renaming keeps a crash mid-write from truncating the live
            // index.
            val tmp = File(dir(ctx), "index.json.tmp")
            tmp.writeText(SavedPagesIndex.toJson(list))
            // If the rename fails, copy the text over and remove the temp file.
            if (!tmp.renameTo(indexFile(ctx))) { indexFile(ctx).writeText(tmp.readText()); tmp.delete() }
        } catch (t: Throwable) { Log.w(TAG, "index write failed: $t") }
    }

    /** A fresh archive file path for the capture pipeline to write into. */
    fun newArchive(ctx: Context, title: String): Pair<String, File> {
        val id = UUID.randomUUID().toString()
        // The id prefix keeps same-title saves apart: id "1a2b3c4d-…" gives the suffix
        // "_1a2b3c4d.mht".
        return id to File(dir(ctx), SavedPagesIndex.safeFileBase(title) + "_" + id.take(8) + ".mht")
    }

    /**
     * Called by the capture pipeline once the MHT file exists. Stores the
     * favicon PNG, adds the entry and persists. Returns null if the file is
     * missing or empty (treated as a failed capture).
     */
    fun onArchiveWritten(ctx: Context, id: String, file: File, title: String, url: String, favicon: Bitmap?): SavedPage? {
        // Loading first makes add() extend the persisted list rather than the initial empty one.
        load(ctx)
        if (!file.exists() || file.length() == 0L) return null
        var favName: String? = null
        if (favicon != null) {
            try {
                val f = File(dir(ctx), "$id.png")
                FileOutputStream(f).use { favicon.compress(Bitmap.CompressFormat.PNG, 100, it) }
                favName = f.name
            } catch (_: Throwable) { /* favicon optional — entry without one */ }
        }
        // A blank title falls back to the url, then to the file name.
        val entry = SavedPage(
            id = id,
            title = title.ifBlank { url.ifBlank { file.nameWithoutExtension } },
            url = url,
            fileName = file.name,
            faviconFile = favName,
            savedAt = System.currentTimeMillis(),
            sizeBytes = file.length()
        )
        synchronized(this) { persist(ctx, SavedPagesIndex.add(_pages.value, entry)) }
        return entry
    }

    /** Rename a saved page (custom title). Persists + updates the flow. */
    fun rename(ctx: Context, id: String, title: String) {
        load(ctx)
        synchronized(this) { persist(ctx, SavedPagesIndex.rename(_pages.value, id, title)) }
    }

    fun delete(ctx: Context, id: String) {
        load(ctx)
        _pages.value.firstOrNull { it.id == id }?.let { e ->
            try { File(dir(ctx), e.fileName).delete() } catch (_: Throwable) {}
            e.faviconFile?.let { try { File(dir(ctx), it).delete() } catch (_: Throwable) {} }
        }
        synchronized(this) { persist(ctx, SavedPagesIndex.remove(_pages.value, id)) }
    }

    fun file(ctx: Context, p: SavedPage): File = File(dir(ctx), p.fileName)
    fun faviconFile(ctx: Context, p: SavedPage): File? =
        p.faviconFile?.let { File(dir(ctx), it) }?.takeIf { it.exists() }

    /** Android share sheet for a saved archive. */
    fun shareIntent(ctx: Context, p: SavedPage): Intent? = try {
        // getUriForFile throws for files outside the provider's paths; the catch turns that into
        // null.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file(ctx, p))
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "multipart/related"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, p.title)
            putExtra(Intent.EXTRA_TEXT, p.url)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context.
        Intent.createChooser(send, "Share saved page").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } catch (t: Throwable) { Log.w(TAG, "share failed: $t"); null }

    fun dateLabel(ms: Long): String =
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
            .format(java.util.Date(ms))
}
