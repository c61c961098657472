/*
 * Forwards a channel and its accompanying list to activity.play.
 */
package com.norletia.pro.aviantv

class PlayFunction(private val activity: MainActivity) : (Channel, List<Channel>) -> Unit {
    override fun invoke(channel: Channel, channels: List<Channel>) = activity.play(channel, channels)
}
