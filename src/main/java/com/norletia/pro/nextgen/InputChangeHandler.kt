/*
 * A text-change callback that copies each new string into the shared input state.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

private class InputChangeHandler(
    private val input: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        input.value = it
    }
}
