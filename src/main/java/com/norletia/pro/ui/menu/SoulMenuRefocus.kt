/*
 * When refocus is set, waits 60 ms, then asks the search field for focus.
 */
package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun SoulMenuRefocus(searchFocus: FocusRequester, refocus: MutableState<Boolean>) {
    if (!refocus.value) {
        return
    }
    delay(60L)
    try {
        searchFocus.requestFocus()
    } catch (e: Throwable) {
        // a failed focus request is ignored
    }
    // Cleared even when requestFocus threw, so each refocus request is tried only once.
    refocus.value = false
}
