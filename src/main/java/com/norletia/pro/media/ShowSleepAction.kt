/*
 * Closes the overflow menu and sets the sleep flag to true; this action never clears that flag.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

internal class ShowSleepAction(
    private val showMore: MutableState<Boolean>,
    private val showSleep: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMore.value = false
        showSleep.value = true
    }
}
