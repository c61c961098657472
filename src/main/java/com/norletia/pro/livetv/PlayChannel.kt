/*
 * A reusable callback that hands its captured context and channel to LiveTv.play.
 */
package com.norletia.pro.livetv

import android.content.Context

internal class PlayChannel(
    private val context: Context,
    private val channel: LiveTv.Channel,
) : Function0<Unit> {
    override fun invoke() {
        LiveTv.play(context, channel)
    }
}
