/*
 * Removes this bookmark from the shared list and saves the result for the track; minus drops only
 * the first equal mark.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

private class DeleteMarkAction(
    private val mark: SongMark,
    private val ctx: Context,
    private val cur: Track,
    private val marks: MutableState<List<SongMark>>,
) : () -> Unit {
    override fun invoke() {
        val value = marks.value
        marks.value = (value - mark)
        SongMarks.put(ctx, cur.uri, marks.value)
    }
}
