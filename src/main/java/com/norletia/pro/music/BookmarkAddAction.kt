/*
 * Adds a bookmark at the engine's current position, labelled with the typed note, then saves the
 * marks under this track's uri and clears the note.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

private class BookmarkAddAction(
    private val ctx: Context,
    private val cur: Track,
    private val marks: MutableState<List<SongMark>>,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val label: String = note
            .value
        marks.value = (marks.value + SongMark(MusicEngine.position(), label))
            .sortedBy {
                // sortedBy is stable, so marks at the same ms keep their insertion order.
                it.ms
            }
        SongMarks.put(ctx, cur.uri, marks.value)
        note.value = ""
    }
}
