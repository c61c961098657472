/*
 * Callback that closes the add menu by setting its flag to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenHideAddMenu(
    private val addMenuState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addMenuState.value = false
    }
}
