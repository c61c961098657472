package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class EnginePickerSetSort(
    private val key: String,
    private val prefs: SharedPreferences,
    private val sortMode: MutableState<String>,
) : () -> Unit {
    /**
     * Each instance is bound to one sort key, passed to setSort unchanged.
     */
    override fun invoke() = setSort(prefs, sortMode, key)
}

/** Sets the picker's sort mode and persists it, so a reopened picker starts with it. */
internal fun setSort(prefs: SharedPreferences, sortMode: MutableState<String>, key: String) {
    sortMode.value = key
    prefs.edit().putString("sort", key).apply()
}
