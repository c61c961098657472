/*
 * Click handler that dismisses the folder dialog by setting its shared flag to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenCloseFolderDialog(
    private val folderDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        folderDialogState.value = false
    }
}
