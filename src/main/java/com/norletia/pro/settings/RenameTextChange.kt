/*
 * Text-change callback that stores each edit of the rename field in renameText.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class RenameTextChange(private val renameText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { renameText.value = text }
}
