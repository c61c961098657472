package com.norletia.pro.ui.menu

import android.content.Context
import android.content.SharedPreferences

// Per-item usage tracking for the menu. We keep a simple
// `item-key -> hit-count` table in private prefs and use it to rank
// menu items so the most used ones come first. Equal counts fall back
// to the order in which the keys were passed.
//
// Prefs errors are swallowed: ranking becomes a no-op rather than
// failing.

internal object MenuUsage {
    private fun sharedPrefs(c: Context): SharedPreferences =
        c.getSharedPreferences("menu_usage", Context.MODE_PRIVATE)

    fun hit(c: Context, k: String) {
        try {
            val p = sharedPrefs(c)
            // A key with no entry reads as 0, so its first hit stores 1. apply() writes in the
            // background.
            p.edit().putInt(k, p.getInt(k, 0) + 1).apply()
        } catch (_: Throwable) {
            // Silently drop the hit.
        }
    }

    fun order(c: Context, keys: List<String>): List<String> =
        try {
            val p = sharedPrefs(c)
            // Unseen keys count as 0, and ties keep input order, so counts a=1, b=3, c=3 rank as
            // b, c, a.
            sort(keys) { p.getInt(it, 0) }
        } catch (_: Throwable) {
            // Any prefs failure returns the keys in the order given.
            keys
        }

    /**
     * Pure ranking step. Higher hit count first, original index
     * second.
     */
    fun sort(keys: List<String>, count: (String) -> Int): List<String> =
        keys
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<String>>(
                    { -count(it.value) },
                    { it.index },
                ),
            ).map { it.value }
}
