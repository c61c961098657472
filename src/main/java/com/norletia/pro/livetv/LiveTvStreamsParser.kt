/*
 * Adapts LiveTv.parseStreams into a Reader-to-stream-map function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvStreamsParser(val receiver: LiveTv) : (Reader) -> Map<String, List<LiveTv.Stream>> {
    override fun invoke(it: Reader) = receiver.parseStreams(it)
}
