/*
 * Puts each edited title value, untrimmed and unchecked, into the held state.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

/** Stores the edited title. */
class TagTitleChange(private val titleState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        titleState.value = v
    }
}
