/*
 * Text-field change handler that stores each edit into the custom filter input state.
 */
package com.norletia.pro.search

import androidx.compose.runtime.MutableState

internal class UpdateCustomJobFilter(private val custom: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        custom.value = text
    }
}
