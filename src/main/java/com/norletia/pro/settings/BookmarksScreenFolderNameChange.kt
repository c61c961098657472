/*
 * Text-change callback that stores each new text value in the folder name state.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenFolderNameChange(
    private val folderNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        folderNameState.value = it
    }
}
