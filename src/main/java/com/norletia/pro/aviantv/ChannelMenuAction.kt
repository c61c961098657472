/*
 * Forwards a channel to the activity's channelMenu as a function value.
 */
package com.norletia.pro.aviantv

internal class ChannelMenuAction(private val activity: MainActivity) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        activity.channelMenu(channel)
    }
}
