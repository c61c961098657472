/*
 * Closes any open submenu by setting its parent id state to null.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState

private class EnginePickerClearSubmenu(
    private val submenuParentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        submenuParentId.value = null
    }
}
