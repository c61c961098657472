package com.norletia.pro.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class EnginePickerSetSort(
    private val key: String,
    private val prefs: SharedPreferences,
    private val sortMode: MutableState<String>,
) : () -> Unit {
    /**
     * Each instance is bound to one sort key, passed to setSort unchanged.
     */
    override fun invoke() = setSort(prefs, sortMode, key)
}
