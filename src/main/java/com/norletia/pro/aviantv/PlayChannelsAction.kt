/*
 * Forwards a channel and its list to the activity's play as a function value.
 */
package com.norletia.pro.aviantv

internal class PlayChannelsAction(private val activity: MainActivity) : (Channel, List<Channel>) -> Unit {
    override fun invoke(channel: Channel, channels: List<Channel>) {
        activity.play(channel, channels)
    }
}
