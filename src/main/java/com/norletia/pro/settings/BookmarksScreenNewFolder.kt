/*
 * Click handler that closes the add menu, then sets the flag that shows the new folder dialog.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenNewFolder(
    private val addMenuState: MutableState<Boolean>,
    private val folderDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addMenuState.value = false
        folderDialogState.value = true
    }
}
