/*
 * Stores each new query in the shared state, replacing the previous value.
 */
package com.norletia.pro.livetv

import androidx.compose.runtime.MutableState

internal class PickerQueryUpdate(
    private val qState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        qState.value = query
    }
}
