package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class EnginePickerToggleSection(
    private val section: String,
    private val prefs: SharedPreferences,
    private val collapsed: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Each instance is bound to one section name, passed to toggleGroup unchanged.
     */
    override fun invoke() = toggleGroup(prefs, collapsed, section)
}
