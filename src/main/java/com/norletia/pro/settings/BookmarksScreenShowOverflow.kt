/*
 * Click handler that opens the overflow menu by setting its flag to true.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarksScreenShowOverflow(
    private val overflowState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        overflowState.value = true
    }
}
