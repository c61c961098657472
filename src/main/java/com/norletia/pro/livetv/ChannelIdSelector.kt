/*
 * Maps a channel to its id, for use as a list key.
 */
package com.norletia.pro.livetv

internal object ChannelIdSelector : Function1<LiveTv.Channel, Any> {
    override fun invoke(channel: LiveTv.Channel): Any = channel.id
}
