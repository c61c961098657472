/*
 * Callable that sets the shared askDelete state to true when invoked.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

internal class ShowDeleteDialogAction(
    private val askDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        askDelete.value = true
    }
}
