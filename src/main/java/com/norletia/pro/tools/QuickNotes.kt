/*
 * Keeps a newest-first list of text notes as one JSON array string in private SharedPreferences.
 * Each add or remove reloads the whole list and writes it back.
 */
package com.norletia.pro.tools

import android.content.Context
import org.json.JSONArray

object QuickNotes {
    fun load(ctx: Context): List<String> = runCatching {
        val a = JSONArray(ctx.getSharedPreferences("norletia_notes", 0).getString("n", "[]"))
        (0 until a.length()).map { a.getString(it) }
    }.getOrDefault(emptyList())

    /**
     * Only the first 200 entries are stored, so adding to a full list drops the oldest note.
     */
    fun save(ctx: Context, l: List<String>) = ctx.getSharedPreferences("norletia_notes", 0).edit()
        .putString("n", JSONArray(l.take(200)).toString()).apply()

    /** Adds a note at the top; blank text is ignored. */
    fun add(ctx: Context, note: String) {
        if (note.isBlank()) return
        save(ctx, listOf(note.trim()) + load(ctx))
    }

    fun remove(ctx: Context, index: Int) {
        val l = load(ctx)
        if (index in l.indices) save(ctx, l.filterIndexed { i, _ -> i != index })
    }
}
