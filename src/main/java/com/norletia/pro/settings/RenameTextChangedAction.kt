package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/** Forwards each rename-field keystroke into [rename] state. */
private class RenameTextChangedAction(private val rename: MutableState<String?>) : (String) -> Unit {
    /**
     * An emptied field stores an empty string, not null, so the dialog stays open.
     */
    override fun invoke(it: String) { rename.value = it }
}
