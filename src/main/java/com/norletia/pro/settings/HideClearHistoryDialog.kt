/*
 * Dismiss action that only sets the shared confirmClearHistory flag back to false and leaves
 * history untouched.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class HideClearHistoryDialog(
    private val confirmClearHistory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmClearHistory.value = false
    }
}
