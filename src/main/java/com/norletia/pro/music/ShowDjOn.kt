/*
 * Callback that sets the shared DJ flag to true on each invocation.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class ShowDjOn(private val showDj: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDj.value = true
    }
}
