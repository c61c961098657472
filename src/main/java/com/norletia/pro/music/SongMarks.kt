/*
 * Stores bookmarks per track as a JSON array of {t, n} objects in the tool preferences. The key is
 * derived from the URI's hash. Every write goes through put and replaces the whole list: add and
 * remove each read the list with get, change it, and write it back.
 */
package com.norletia.pro.music

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Song-markers / bladwijzers op tijdsposities (per track, SharedPreferences). */
object SongMarks {
    private fun key(uri: String) = "mk_" + uri.hashCode()

    /**
     * Malformed or missing JSON yields an empty list instead of an error.
     */
    fun get(ctx: Context, uri: String): List<SongMark> = runCatching {
        val arr = JSONArray(toolPrefs(ctx).getString(key(uri), "[]"))
        List(arr.length()) { SongMark(arr.getJSONObject(it).getLong("t"), arr.getJSONObject(it).optString("n")) }
            .sortedBy { it.ms }
    }.getOrDefault(emptyList())

    fun put(ctx: Context, uri: String, list: List<SongMark>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("t", it.ms).put("n", it.note)) }
        toolPrefs(ctx).edit().putString(key(uri), arr.toString()).apply()
    }

    /** Adds a bookmark at [sec] seconds; marks stay sorted by time. */
    fun add(ctx: Context, uri: String, sec: Long, note: String) =
        put(ctx, uri, (get(ctx, uri) + SongMark(sec * 1000, note)).sortedBy { it.ms })

    /**
     * Drops every mark at exactly this millisecond, including duplicates.
     */
    fun remove(ctx: Context, uri: String, ms: Long) = put(ctx, uri, get(ctx, uri).filter { it.ms != ms })
}
