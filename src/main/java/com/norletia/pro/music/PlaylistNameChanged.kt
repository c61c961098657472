package com.norletia.pro.music

import androidx.compose.runtime.MutableState

/** Updates the "new playlist" name draft as it is typed. */
private class PlaylistNameChanged(
    private val newName: MutableState<String>,
) : (String) -> Unit {
    /**
     * Keeps the raw text; trimming happens only when the playlist is created.
     */
    override fun invoke(it: String) { newName.value = it }
}
