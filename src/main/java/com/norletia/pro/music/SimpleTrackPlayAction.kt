/*
 * Zero-argument click callback that passes its stored list and index to onPlay.
 */
package com.norletia.pro.music

internal class SimpleTrackPlayAction(
    private val onPlay: (List<Track>, Int) -> Unit,
    private val list: List<Track>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        onPlay(list, i)
    }
}
