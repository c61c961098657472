/*
 * Zero-argument click callback that passes its stored track to onMore.
 */
package com.norletia.pro.music

internal class SimpleTrackMoreAction(
    private val onMore: (Track) -> Unit,
    private val t: Track,
) : () -> Unit {
    override fun invoke() {
        onMore(t)
    }
}
