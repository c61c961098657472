/*
 * Adapts LiveTv.parseChannels into a Reader-to-raw-channel-list function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvRawChannelsParser(val receiver: LiveTv) : (Reader) -> List<LiveTv.RawChannel> {
    override fun invoke(it: Reader) = receiver.parseChannels(it)
}
