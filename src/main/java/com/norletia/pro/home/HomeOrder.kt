/*
 * Keeps a user-chosen shortcut sequence and a set of hidden shortcut names as Compose state,
 * loaded once from preferences. arrange applies both to any keyed list. move, hide and restoreAll
 * change the state and persist both values immediately. load must therefore run first, or the
 * empty defaults overwrite what was saved.
 */
package com.norletia.pro.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared shortcut order + hidden set for the home screen. Persists to SharedPreferences
 * "home_icons" and recomposes the home (Compose state) when a shortcut is moved / hidden /
 * restored.
 */
object HomeOrder {
    /**
     * Makes load run only once, so later calls keep in-memory edits instead of rereading
     * preferences.
     */
    private var loaded = false
    var order by mutableStateOf<List<String>>(emptyList())
    var hidden by mutableStateOf<Set<String>>(emptySet())

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("home_icons", 0)

    fun load(c: Context) {
        if (loaded) return; loaded = true
        order = prefs(c).getString("order", "")!!.split('\u0001').filter { it.isNotEmpty() }
        hidden = prefs(c).getStringSet("hidden", emptySet())!!.toSet()
    }

    private fun save(c: Context) {
        prefs(c).edit().putString("order", order.joinToString("\u0001"))
            .putStringSet("hidden", hidden).apply()
    }

    /** Sort (key, value) pairs by saved order, drop hidden; keys without a saved position follow, in their original order. */
    fun <T> arrange(list: List<Pair<String, T>>): List<Pair<String, T>> {
        // Keys without a saved position sort at their filtered index plus 1000. For example,
        // unsaved keys at indices 0 and 3 get 1000 and 1003, placing them after saved keys as long
        // as fewer than 1000 names are saved.
        val idx = order.withIndex().associate { it.value to it.index }
        return list.filter { it.first !in hidden }
            .withIndex().sortedBy { (i, p) -> idx[p.first] ?: (i + 1000) }.map { it.value }
    }

    /** Move [name] by [dir] positions within [current], persist the new order. */
    fun move(c: Context, current: List<String>, name: String, dir: Int) {
        // Swaps the name with its neighbour dir places away, and the whole current list becomes
        // the saved order. For example, moving c by -1 in [a, b, c] saves [a, c, b].
        val cur = current.toMutableList(); val a = cur.indexOf(name); val b = a + dir
        // An unknown name, or a move past either end, changes and saves nothing.
        if (a < 0 || b !in cur.indices) return
        cur[a] = cur[b]; cur[b] = name; order = cur; save(c)
    }

    /**
     * Hidden names keep their place in order, so restoreAll brings them back where they were.
     */
    fun hide(c: Context, name: String) { hidden = hidden + name; save(c) }
    fun restoreAll(c: Context) { hidden = emptySet(); save(c) }
}
