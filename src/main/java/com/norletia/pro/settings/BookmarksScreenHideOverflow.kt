/*
 * Callback that closes the overflow menu by setting its flag to false.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenHideOverflow(
    private val overflowState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overflowState.value = false
    }
}
