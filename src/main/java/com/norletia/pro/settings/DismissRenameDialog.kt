/*
 * Dismiss callback that ends renaming by clearing the target download id.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class DismissRenameDialog(private val renameId: MutableState<Long?>) : () -> Unit {
    override fun invoke() { renameId.value = null }
}
