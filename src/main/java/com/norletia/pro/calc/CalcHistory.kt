package com.norletia.pro.calc

import androidx.compose.runtime.mutableStateListOf

/** Session-wide calculation history, newest first, capped at 50 entries. */
object CalcHistory {
    val items = mutableStateListOf<String>()
    fun add(line: String) {
        // Repeating the newest entry is skipped; an older duplicate is still added.
        if (items.firstOrNull() != line) items.add(0, line)
        while (items.size > 50) items.removeAt(items.lastIndex)
    }
    fun clear() = items.clear()
}
