/*
 * Adapts LiveTv.parseGuideChannels into a Reader-to-set function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvGuidesParser(val receiver: LiveTv) : (Reader) -> Set<String> {
    override fun invoke(it: Reader) = receiver.parseGuideChannels(it)
}
