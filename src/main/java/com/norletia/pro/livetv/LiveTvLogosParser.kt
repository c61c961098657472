/*
 * Adapts LiveTv.parseLogos into a Reader-to-map function bound to one LiveTv.
 */
package com.norletia.pro.livetv

import java.io.Reader

class LiveTvLogosParser(val receiver: LiveTv) : (Reader) -> Map<String, String> {
    override fun invoke(it: Reader) = receiver.parseLogos(it)
}
