/*
 * Keyboard-action handler that adds the typed text, encoded under its section, to the draft
 * selection and clears the field.
 */
package com.norletia.pro.search

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.norletia.pro.search.engine.JobFilters

internal class SubmitCustomJobFilter(
    private val section: String,
    private val custom: MutableState<String>,
    private val selected: MutableState<Set<String>>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        val token = custom.value.trim()
        // Whitespace-only input is ignored and left in the field.
        if (token.isNotEmpty()) {
            selected.value = selected.value + JobFilters.encode(section, token)
            custom.value = ""
        }
    }
}
