/*
 * Text-change handler that saves search input, cut to its first 80 characters.
 */
package com.norletia.pro.radio

import androidx.compose.runtime.MutableState

internal class SearchInput(
    private val typed: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        typed.value = text.take(80)
    }
}
