package com.norletia.pro.tor

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Bookmarks for the Tor browser, kept as a JSON list in their own
 *  SharedPreferences file. Reads and writes are synchronous: writes use
 *  commit() (blocking), reads are plain SharedPreferences lookups. */
object TorBookmarks {

    data class Mark(val title: String, val url: String)

    private const val prefsName = "tor_bookmarks"

    /**
     * One malformed entry empties the whole list rather than being skipped.
     */
    fun list(ctx: Context): List<Mark> = runCatching {
        val raw = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString("list", "[]")
        val a = JSONArray(raw)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Missing keys become empty strings through optString.
            Mark(o.optString("t"), o.optString("u"))
        }
    }.getOrDefault(emptyList())

    private fun save(ctx: Context, marks: List<Mark>) {
        val a = JSONArray()
        for (m in marks) a.put(JSONObject().put("t", m.title).put("u", m.url))
        // commit() writes synchronously, unlike apply().
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit().putString("list", a.toString()).commit()
    }

    /** Toggle a bookmark for [url]. Returns true if it is now saved. */
    fun toggle(ctx: Context, title: String, url: String): Boolean {
        val marks = list(ctx).toMutableList()
        // Removes every entry with this url, so duplicates collapse into one toggle.
        val had = marks.removeAll { it.url == url }
        if (!had) {
            // New marks go first, and a blank title falls back to the url.
            marks.add(0, Mark(title.ifBlank { url }, url))
        }
        save(ctx, marks)
        return !had
    }

    /**
     * A null url never counts as bookmarked.
     */
    fun has(ctx: Context, url: String?): Boolean =
        url != null && list(ctx).any { it.url == url }

    fun remove(ctx: Context, url: String) {
        val marks = list(ctx).filterNot { it.url == url }
        save(ctx, marks)
    }
}
