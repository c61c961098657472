/*
 * Function wrapper that forwards a channel to activity.channelMenu.
 */
package com.norletia.pro.aviantv

class ChannelMenuFunction(private val activity: MainActivity) : (Channel) -> Unit {
    override fun invoke(channel: Channel) = activity.channelMenu(channel)
}
