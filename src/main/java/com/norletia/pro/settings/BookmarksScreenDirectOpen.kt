/*
 * Click handler that closes the add menu and then raises the direct-open flag, in that order,
 * within one click.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenDirectOpen(
    private val addMenuState: MutableState<Boolean>,
    private val directOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addMenuState.value = false
        directOpenState.value = true
    }
}
