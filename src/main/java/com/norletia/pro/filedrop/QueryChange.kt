/*
 * Text-change callback that writes each new string straight into the shared query state.
 */
package com.norletia.pro.filedrop

import androidx.compose.runtime.MutableState

internal class QueryChange(private val queryState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        queryState.value = it
    }
}
