/*
 * Callback that sets the shared Pro flag to true on each invocation.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class ShowProOn(private val showPro: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPro.value = true
    }
}
