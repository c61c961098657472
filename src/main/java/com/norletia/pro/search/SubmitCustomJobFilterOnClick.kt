/*
 * Click handler that adds trimmed input, encoded for its section, to the draft selection and
 * empties the field.
 */
package com.norletia.pro.search

import androidx.compose.runtime.MutableState
import com.norletia.pro.search.engine.JobFilters

internal class SubmitCustomJobFilterOnClick(
    private val section: String,
    private val custom: MutableState<String>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val token = custom.value.trim()
        if (token.isNotEmpty()) {
            // Adding a key already present leaves the set unchanged.
            selected.value = selected.value + JobFilters.encode(section, token)
            custom.value = ""
        }
    }
}
