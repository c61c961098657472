/*
 * Click handler that opens the add menu by setting its flag to true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenShowAddMenu(
    private val addMenuState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addMenuState.value = true
    }
}
