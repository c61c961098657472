/*
 * An action that asks MusicEngine to remove the queue entry at its index.
 */
package com.norletia.pro.music

internal class QueueSheetRemove(private val index: Int) : () -> Unit {
    override fun invoke() = MusicEngine.removeFromQueue(index)
}
