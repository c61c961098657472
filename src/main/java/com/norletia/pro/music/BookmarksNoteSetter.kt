/*
 * Copies each edited note text straight into the shared note state.
 */
package com.norletia.pro.music

import androidx.compose.runtime.MutableState

private class BookmarksNoteSetter(private val note: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        note.value = p1
    }
}
