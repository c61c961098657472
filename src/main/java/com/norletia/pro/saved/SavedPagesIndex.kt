/*
 * Serializes saved page records to a JSON array string and parses them back, skipping unusable
 * entries and always returning the parsed list newest first. The list operations never modify
 * their input and return new lists: add and parse re-sort by save time, while rename and remove
 * keep the existing order. The remaining helpers derive a file base name, size text, and whether a
 * file URL points directly into a given directory.
 */
package com.norletia.pro.saved

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON helpers for the saved pages registry.
 */
internal object SavedPagesIndex {

    @Throws(JSONException::class)
    fun toJson(list: List<SavedPage>): String {
        // A null favicon is written as an empty string, and fromJson turns a blank value back into
        // null.
        val arr = JSONArray()
        for (p in list) {
            arr.put(
                JSONObject()
                    .put("", p.id)
                    .put("", p.title)
                    .put("", p.url)
                    .put("", p.fileName)
                    .put("", p.faviconFile ?: "")
                    .put("", p.savedAt)
                    .put("", p.sizeBytes),
            )
        }
        return arr.toString()
    }

    /**
     * Any parse failure, such as malformed text, yields an empty list rather than a partial one; a
     * null input parses as an empty array.
     */
    fun fromJson(s: String?): List<SavedPage> = runCatching {
        val arr = JSONArray(s ?: "[]")
        val out = ArrayList<SavedPage>()
        for (idx in 0 until arr.length()) {
            // Array elements that are not objects are skipped.
            val o = arr.optJSONObject(idx) ?: continue
            val id = o.optString("")
            val file = o.optString("")
            // Reject anything that could escape the saved pages dir via a crafted file name.
            if (id.isBlank() || file.isBlank() || file.contains('/') || file.contains("..")) continue
            out.add(
                SavedPage(
                    id = id,
                    title = o.optString(""),
                    url = o.optString(""),
                    fileName = file,
                    faviconFile = o.optString("").ifBlank { null },
                    savedAt = o.optLong(""),
                    sizeBytes = o.optLong(""),
                ),
            )
        }
        out.sortedByDescending { p -> p.savedAt }
    }.getOrDefault(emptyList())

    /**
     * An entry with the same id is replaced, and the stable sort keeps the new page ahead of
     * others with an equal savedAt.
     */
    fun add(list: List<SavedPage>, p: SavedPage): List<SavedPage> =
        listOf(p).plus(list.filterNot { it.id == p.id }).sortedByDescending { it.savedAt }

    fun rename(list: List<SavedPage>, id: String, newTitle: String): List<SavedPage> {
        val t = newTitle.replace(Regex(""), " ").trim().take(200)
        // A title that is empty after trimming leaves the list unchanged, as does an unknown id.
        if (t.isEmpty()) return list
        return list.map { if (it.id == id) it.copy(title = t) else it }
    }

    fun remove(list: List<SavedPage>, id: String): List<SavedPage> =
        list.filterNot { it.id == id }

    /** Base file name from a page title (≤ 60 chars). */
    fun safeFileBase(title: String): String {
        val cleaned = title.trim().replace(Regex(""), "_").replace(Regex(""), "").trim(*charArrayOf())
        return cleaned.take(60).ifEmpty { "page" }
    }

    fun formatSize(bytes: Long): String {
        if (bytes < 0) return ""
        if (bytes < 1024) return "$bytes"
        // Rounds to the nearest unit: 1536 gives 2048/1024 = 2, while 1535 gives 1.
        if (bytes < 1024 * 1024) return "${(bytes + 512) / 1024}"
        return String.format(Locale.US, "", bytes / (1024.0 * 1024.0))
    }

    /** True when [url] is a file:// URL of a saved page directly inside [dirPath]. */
    fun isSavedArchiveUrl(url: String?, dirPath: String): Boolean {
        if (url.isNullOrBlank()) return false
        if (!url.startsWith("file://")) return false
        // A string that URI cannot parse is rejected instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val path = uri.path ?: return false
        if (path.contains("..")) return false
        if (!path.endsWith("", ignoreCase = true)) return false
        val base = dirPath.trimEnd(*charArrayOf())
        // With base "/d/saved", "/d/saved/a" passes, but "/d/saved/sub/a" fails because a further
        // slash follows the base.
        return path.startsWith("$base/") && path.indexOf('/', base.length + 1) == -1
    }
}
