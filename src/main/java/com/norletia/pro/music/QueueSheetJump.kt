/*
 * An action that asks MusicEngine to jump to the queue entry at index i.
 */
package com.norletia.pro.music

internal class QueueSheetJump(private val i: Int) : () -> Unit {
    override fun invoke() = MusicEngine.jumpTo(i)
}
