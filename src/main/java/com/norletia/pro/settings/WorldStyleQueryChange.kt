/*
 * Stores each new query string into the shared qState.
 */
package com.norletia.pro.settings

import androidx.compose.runtime.MutableState

private class WorldStyleQueryChange(
    private val qState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        qState.value = it
    }
}
