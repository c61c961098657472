/*
 * Adapts LiveTv.parseRegions into a Reader-to-region-list function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvRegionsParser(val receiver: LiveTv) : (Reader) -> List<LiveTv.Region> {
    override fun invoke(it: Reader) = receiver.parseRegions(it)
}
