/*
 * Seeks the music engine to this bookmark's ms position.
 */
package com.norletia.pro.music

private class SeekToMarkAction(private val mark: SongMark) : () -> Unit {
    override fun invoke() {
        MusicEngine.seekTo(mark.ms)
    }
}
