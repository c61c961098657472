/*
 * Handles the clear menu action by closing the overflow menu and raising the confirm flag; no
 * downloads are cleared by this function itself.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal fun showClearConfirmAction(
    overflowState: MutableState<Boolean>,
    confirmClearState: MutableState<Boolean>,
) {
    var overflow by overflowState
    var confirmClear by confirmClearState
    overflow = false
    confirmClear = true
}
