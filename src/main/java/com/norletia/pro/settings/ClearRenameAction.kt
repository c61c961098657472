package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

/** Closes the rename dialog without renaming. */
private class ClearRenameAction(private val rename: MutableState<String?>) : () -> Unit {
    /**
     * Null closes the dialog; any typed name is discarded.
     */
    override fun invoke() { rename.value = null }
}
