/*
 * Puts each edited album value, untrimmed and unchecked, into the held state.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

/** Stores the edited album. */
class TagAlbumChange(private val albumState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        albumState.value = v
    }
}
