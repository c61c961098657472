/*
 * Hides the direct bookmark dialog by clearing its shared open flag.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

internal class BookmarkDirectCloseAction(
    private val directOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        directOpen.value = false
    }
}
