/*
 * Puts each edited artist value, untrimmed and unchecked, into the held state.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

/** Stores the edited artist. */
class TagArtistChange(private val artistState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        artistState.value = v
    }
}
