package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class EnginePickerShowFull(
    private val full: MutableState<Boolean>,
    private val sortMode: MutableState<String>,
    private val prefs: SharedPreferences,
) : () -> Unit {
    // Showing the full list switches away from the "popular" sort
    override fun invoke() {
        // Only "popular" is replaced, by "type"; any other chosen sort stays when the list
        // expands.
        full.value = true; if (sortMode.value == "popular") setSort(prefs, sortMode, "type")
    }
}
