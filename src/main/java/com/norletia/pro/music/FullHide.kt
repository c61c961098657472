/*
 * Callback that hides the full view by setting the shared flag to false.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class FullHide(private val full: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        full.value = false
    }
}
