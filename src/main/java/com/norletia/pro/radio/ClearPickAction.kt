/*
 * Closes the open option picker by setting the shared pick state to null.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class ClearPickAction(
    private val pickState: MutableState<Pick?>,
) : Function0<Unit> {
    override fun invoke() {
        pickState.value = null
    }
}
