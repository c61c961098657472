/*
 * Callback that writes each Boolean it receives into the loopOn state.
 */
package com.norletia.pro.smart

import androidx.compose.runtime.MutableState

internal class LoopSetter(private val loopOn: MutableState<Boolean>) : ((Boolean) -> Unit) {
    override fun invoke(it: Boolean) { loopOn.value = it }
}
