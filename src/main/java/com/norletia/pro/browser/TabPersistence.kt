package com.norletia.pro.browser

import android.content.Context
import com.norletia.pro.data.model.BrowserTab
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Snapshot/restore layer for browser tabs.
 *
 * The format is JSON (one object per tab).
 *
 * Public surface:
 *
 * ⌠ [encode] -- serialise to a single JSON string. Skips incognito, torrent, blank,
 *   `about:` and `data:` tabs.
 * ⌠ [decode] -- deserialise; skips malformed entries, replaces missing, oversized or
 *   duplicate ids, and reads at most [MAX_TABS] entries. Returns an empty list when the
 *   blob cannot be parsed.
 * ⌠ [isReadable] -- false if the text is blank or cannot be parsed as a JSON array.
 * ⌠ [writeBackup] / [readBackup] -- main file written via temp+rename, with the previous
 *   readable copy kept as a backup.
 * ⌠ [pick] -- decode the main store, falling back to the backup when it yields no tabs.
 */
object TabPersistence {

    /** Hard cap on the number of restored tabs. */
    const val MAX_TABS: Int = 500
    /**
     * A URL longer than this fails validUrl, so decode drops the whole tab instead of truncating
     * the URL.
     */
    private const val MAX_URL = 8192
    private const val MAX_TITLE = 1024
    private const val MAX_FAVICON = 96_000

    /** Serialise tabs to JSON. Drops incognito, torrent, blank, `about:` and `data:` tabs. */
    fun encode(tabs: List<BrowserTab>): String {
        val arr = JSONArray()
        // Incognito tabs and URLs that cannot be restored never reach disk; blank, about: and
        // data: URLs would also fail validUrl on decode.
        for (t in tabs.filter { !it.isIncognito && !it.isTorrent && it.url.isNotBlank() && !it.url.startsWith("about:") && !it.url.startsWith("data:") }) {
            arr.put(JSONObject().apply {
                put("id", t.id)
                put("title", t.title)
                put("url", t.url)
                if (t.isTorrent) put("torrent", true)
                put("createdAt", t.createdAt)
                put("lastActiveAt", t.lastActiveAt)
                put("scrollY", t.scrollY)
                t.faviconB64?.let { put("favicon", it) }
            })
        }
        return arr.toString()
    }

    /** Accepts http(s), file and content URLs of bounded length without NUL or line breaks. */
    fun validUrl(url: String): Boolean =
        url.length in 8..MAX_URL &&
            (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("file://") || url.startsWith("content://")) &&
            url.none { it == '\u0000' || it == '\n' || it == '\r' }

    /** Parse a JSON blob back into a list of tabs. Drops corrupt / schema-violating entries. */
    fun decode(json: String): List<BrowserTab> {
        return try {
            // A blank blob is parsed as an empty array, so it yields an empty list without
            // reaching the catch.
            val arr = JSONArray(json.takeIf { it.isNotBlank() } ?: "[]")
            val seenIds = HashSet<String>()
            val out = ArrayList<BrowserTab>(arr.length().coerceAtMost(MAX_TABS))
            // The cap counts raw entries, not kept ones: with 600 entries of which 10 among the
            // first 500 are invalid, 490 tabs come back.
            for (i in 0 until arr.length().coerceAtMost(MAX_TABS)) {
                // Per-entry catch, so one bad field drops only that tab, not the whole list.
                runCatching {
                    val o = arr.optJSONObject(i) ?: return@runCatching
                    val u = o.optString("url").trim()
                    if (!validUrl(u)) return@runCatching
                    val rawId = o.optString("id")
                    // seenIds.add runs only for non-blank ids of at most 64 chars. The first
                    // holder keeps a duplicate id and later ones get a fresh UUID, which is never
                    // added to the set.
                    val id = rawId.takeIf { it.isNotBlank() && it.length <= 64 && seenIds.add(it) }
                        ?: UUID.randomUUID().toString()
                    val now = System.currentTimeMillis()
                    // Blank titles fall back to the URL, and timestamps outside 1 to now plus one
                    // day (86,400,000 ms) become now. scrollY is clamped to 0..2,000,000, and an
                    // oversized favicon is dropped, not truncated.
                    out.add(
                        BrowserTab(
                            id = id,
                            title = o.optString("title").take(MAX_TITLE).ifBlank { u.take(MAX_TITLE) },
                            url = u,
                            isTorrent = o.optBoolean("torrent", false),
                            faviconB64 = o.optString("favicon").takeIf { it.isNotBlank() && it.length <= MAX_FAVICON },
                            createdAt = o.optLong("createdAt", now).takeIf { it in 1..(now + 86_400_000L) } ?: now,
                            lastActiveAt = o.optLong("lastActiveAt", now).takeIf { it in 1..(now + 86_400_000L) } ?: now,
                            scrollY = o.optInt("scrollY", 0).coerceIn(0, 2_000_000)
                        )
                    )
                }
            }
            out
        } catch (_: Throwable) {
            // Throwable is caught, so even an Error thrown while parsing a huge blob yields an
            // empty list.
            emptyList()
        }
    }

    /** True when [json] is non-blank and parses as a JSON array. */
    fun isReadable(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        return try { JSONArray(json); true } catch (_: Throwable) { false }
    }

    private fun file(ctx: Context): File = File(ctx.filesDir, "tabs-v3.json")
    private fun bak(ctx: Context): File = File(ctx.filesDir, "tabs-v3.json.bak")
    /**
     * One lock guards both writeBackup and readBackup, so a read in this process never sees the
     * main file between the backup rename and the temp rename.
     */
    private val fileLock = Any()

    /**
     * Write the main file through a temp file, first moving a readable previous copy to the
     * backup. Best-effort; never throws.
     */
    fun writeBackup(ctx: Context, json: String) {
        synchronized(fileLock) {
            runCatching {
                val f = file(ctx); val b = bak(ctx)
                // The temp file sits beside the main file so the rename stays on one filesystem.
                val tmp = File(f.parentFile, f.name + ".tmp")
                FileOutputStream(tmp).use {
                    it.write(json.toByteArray(Charsets.UTF_8))
                    it.flush()
                    // This forces the bytes to storage before the rename; a failed sync is ignored
                    // and the write goes on.
                    runCatching { it.fd.sync() }
                }
                if (f.isFile) {
                    val currentHealthy = runCatching { f.readText() }.getOrNull()
                    // Only a readable main file is rotated into the backup, so a corrupt main file
                    // never overwrites the last good copy.
                    if (isReadable(currentHealthy)) {
                        b.delete()
                        f.renameTo(b)
                    }
                }
                if (!tmp.renameTo(f)) {
                    // Unlike the rename, this copy is not atomic.
                    tmp.copyTo(f, overwrite = true)
                    tmp.delete()
                }
            }
        }
    }

    /**
     * Read persisted state, preferring the main file but falling back to the backup if the
     * main file is missing or not a parsable JSON array. Never throws.
     */
    fun readBackup(ctx: Context): String? = synchronized(fileLock) {
        val primary = runCatching { file(ctx).takeIf { it.isFile }?.readText() }.getOrNull()
        if (isReadable(primary)) return primary
        val fallback = runCatching { bak(ctx).takeIf { it.isFile }?.readText() }.getOrNull()
        if (isReadable(fallback)) return fallback
        // An unreadable primary is still returned when the backup is unreadable too, and decode
        // turns it into an empty list.
        return primary  // may be null on first run
    }

    /** Decode [store], falling back to [backup] when the store yields no tabs. */
    fun pick(store: String?, backup: String?): List<BrowserTab> {
        // A store that decodes to no tabs falls back to the backup, and that includes a valid
        // empty array.
        val p = store?.let { decode(it) } ?: emptyList()
        if (p.isNotEmpty()) return p
        return backup?.let { decode(it) } ?: emptyList()
    }
}
