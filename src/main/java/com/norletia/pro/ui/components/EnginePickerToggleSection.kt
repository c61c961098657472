/*
 * Flips one picker section between collapsed and expanded, either through the callback class or by
 * calling toggleGroup directly, and saves the collapsed set under "collapsed".
 */
package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class EnginePickerToggleSection(
    private val section: String,
    private val prefs: SharedPreferences,
    private val collapsed: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggleGroup(prefs, collapsed, section)
}

/** Collapses or expands one picker section and persists the collapsed set. */
internal fun toggleGroup(prefs: SharedPreferences, collapsed: MutableState<Set<String>>, section: String) {
    // Minus and plus build a new set, so the state gets a new value and its readers recompose, and
    // toggling twice restores the starting set.
    collapsed.value = if (section in collapsed.value) collapsed.value - section else collapsed.value + section
    // apply() writes in the background, so the state updates before the write finishes.
    prefs.edit().putStringSet("collapsed", collapsed.value).apply()
}
