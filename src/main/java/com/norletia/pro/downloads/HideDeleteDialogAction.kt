/*
 * Callable that sets the shared askDelete state to false when invoked.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

private class HideDeleteDialogAction(
    private val askDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        askDelete.value = false
    }
}
